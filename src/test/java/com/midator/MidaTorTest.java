/*
 * Robolectric tests of the MidaTor client API. Each test works on one MidaTor with a recording
 * listener, passes frames through CameraFrames.deliver to drive enrollment and verification, and
 * checks the listener's calls, the returned booleans and the stored users. start replaces the
 * instance and unsubscribes the old one; tearDown stops the frames and removes whichever instance
 * is current. Callbacks after a stop or a restricted-device run are checked only after idling the
 * main looper.
 */
package com.midator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;

import com.midator.activity.PermissionActivity;
import com.midator.core.CameraFrames;
import com.midator.core.Subscribers;
import com.midator.core.EVSettings;
import com.midator.evserviceinterface.constants.EVEnums;
import com.midator.evserviceinterface.constants.EVError;
import com.midator.exceptions.InvalidUsernameException;
import com.midator.exceptions.UnknownUsernameException;
import com.midator.listeners.MidaTorAbstractListener;
import com.midator.listeners.MidaTorCaptureListener;
import com.midator.listeners.MidaTorLocalListener;
import com.midator.listeners.MidaTorServiceListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MidaTorTest {

    /** Records what a client app hears. */
    static class Listener implements MidaTorLocalListener, MidaTorServiceListener {
        /**
         * Each completion callback appends a line such as "verify true null", holding the error's
         * enum name or null. Tests compare the list's toString, so "[]" means nothing was heard.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Key from the latest completion callback; it is overwritten each time, so a failed
         * verification leaves it null.
         */
        byte[] key;

        public void enrollmentCompleted(boolean success, byte[] jwt, EVError error) {
            calls.add("enroll " + success + " " + error);
            key = jwt;
        }

        public void verificationCompleted(boolean success, byte[] jwt, EVError error) {
            calls.add("verify " + success + " " + error);
            key = jwt;
        }

    }

    static class CaptureListener extends Listener implements MidaTorCaptureListener {
        public void lightingLevelTooLow() {
            calls.add("low light");
        }

        public void captureProcessBegan() {
            calls.add("began");
        }

        public void captureProcessCompleted() {
            calls.add("completed");
        }
    }

    /**
     * Given at enrollment; verification is expected to hand back these same three bytes.
     */
    private static final byte[] KEY = {1, 2, 3};

    private Application app;
    private Listener listener;
    private MidaTor midaTor;
    private Camera camera;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        listener = new Listener();
        midaTor = start(new MidaTorProperties("certificate"), (MidaTorLocalListener) listener);
        camera = CameraFrames.start(app);
    }

    /**
     * Removes the previous instance from Subscribers before building the next, so only one
     * instance receives events. It stores the new one so that tearDown removes the latest.
     */
    private MidaTor start(MidaTorProperties properties, MidaTorAbstractListener listener) throws Exception {
        if (midaTor != null)
            Subscribers.remove(midaTor);
        midaTor = new MidaTor(app, listener, properties);
        return midaTor;
    }

    @After
    public void tearDown() {
        CameraFrames.stop(app);
        Subscribers.remove(midaTor);
    }

    /**
     * In these tests, five EYES frames complete an enrollment; stopAbortsAndContinueResumes splits
     * the same five as two before a stop and three after.
     */
    private void enroll(String name) throws Exception {
        assertTrue(midaTor.enrollUser(name, KEY));
        CameraFrames.deliver(camera, CameraFrames.EYES, 5);
    }

    @Test
    public void startPutsSettingsIntoTheCore() {
        assertEquals("certificate", midaTor.getLicenseCertificate());
        assertEquals(Build.MANUFACTURER, EVSettings.getString(EVSettings.DEVICE_MANUFACTURER));
        // The one-argument properties carry no service URL, so the core setting reads as an empty
        // string.
        assertEquals("", EVSettings.getString(EVSettings.SERVICE_URL));
        assertEquals(app.getFilesDir().getAbsolutePath(), midaTor.getDataDirectory());
        assertFalse(midaTor.getVersion().isEmpty());

        midaTor.setLicenseCertificate(null);
        assertEquals("", midaTor.getLicenseCertificate());
    }

    @Test
    public void enrollStoresTheUser() throws Exception {
        enroll(" Alice ");

        // The padded, mixed-case name matches "ALICE", so names are trimmed and compared without
        // case. A successful enrollment records no callback on this listener.
        assertTrue(midaTor.isUserEnrolled("ALICE"));
        assertEquals("[]", listener.calls.toString());
    }

    @Test
    public void enrollRejectsInvalidNames() {
        // Covers a blank name, an inner space, a slash and a 65-character name. enrollUser(name)
        // is the overload without a key.
        for (String name : new String[]{"   ", "a b", "x/y", "a".repeat(65)}) {
            assertThrows(name, InvalidUsernameException.class, () -> midaTor.enrollUser(name));
        }
    }

    @Test
    public void enrollOnRestrictedDeviceAborts() throws Exception {
        // The web settings update runs on the calling thread here; it fails, so the device stays restricted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        EVSettings.setBoolean(EVSettings.restricted_mode, true);
        midaTor.enrollUser("alice", KEY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[enroll false EVUnsupportedDeviceError]", listener.calls.toString());

        MidaTorProperties properties = new MidaTorProperties("certificate");
        // With web settings off, no update is tried: enrollUser returns false at once and the five
        // frames enroll nothing. start reuses the same listener, so its list still holds the first
        // abort and grows by one, to 2.
        properties.setDisableWebSettings(true);
        start(properties, (MidaTorLocalListener) listener);
        EVSettings.setBoolean(EVSettings.restricted_mode, true);
        assertFalse(midaTor.enrollUser("alice", KEY));
        CameraFrames.deliver(camera, CameraFrames.EYES, 5);
        assertFalse(midaTor.isUserEnrolled("alice"));
        assertEquals(2, listener.calls.size());
    }

    @Test
    public void verifyGivesTheEnrolledKey() throws Exception {
        enroll("alice");
        // An unknown name throws at once, before any capture, and records nothing in the listener.
        assertThrows(UnknownUsernameException.class, () -> midaTor.verifyUser("bob"));

        assertTrue(midaTor.verifyUser("Alice"));
        CameraFrames.deliver(camera, CameraFrames.EYES, 5);
        assertEquals("[verify true null]", listener.calls.toString());
        assertArrayEquals(KEY, listener.key);

        // A service listener gets the key as well.
        Listener serviceListener = new Listener();
        // The two-argument properties add a service URL, and the listener is passed as a service
        // listener; it must still receive KEY.
        start(new MidaTorProperties("certificate", "url"), (MidaTorServiceListener) serviceListener);
        midaTor.verifyUser("alice");
        CameraFrames.deliver(camera, CameraFrames.EYES, 5);
        assertArrayEquals(KEY, serviceListener.key);
    }

    @Test
    public void verifyFailsWhenTheAttemptsRunOut() throws Exception {
        enroll("alice");
        // With two attempts allowed, five OTHER frames give no result and ten end in "verify false
        // null": a failure with no error object and a null key.
        midaTor.setMaxVerificationAttempts(2);

        midaTor.verifyUser("alice");
        CameraFrames.deliver(camera, CameraFrames.OTHER, 5);
        assertEquals("[]", listener.calls.toString());
        CameraFrames.deliver(camera, CameraFrames.OTHER, 5);
        assertEquals("[verify false null]", listener.calls.toString());
        assertNull(listener.key);
    }

    @Test
    public void stopAbortsAndContinueResumes() throws Exception {
        midaTor.enrollUser("alice", KEY);
        CameraFrames.deliver(camera, CameraFrames.EYES, 2);
        // Two of the five frames in, a second enrollment is refused because one is already
        // running.
        assertFalse(midaTor.enrollUser("bob", KEY));

        // Called without a reason, stop reports the abort yet keeps the run paused. continueAuth
        // returns true, the authenticator is not busy, and three more frames finish the enrollment
        // (2 + 3 = 5); with nothing left paused, continueAuth then returns false.
        midaTor.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[enroll false EVUserAbortedError]", listener.calls.toString());

        assertTrue(midaTor.continueAuth());
        assertFalse(midaTor.isAuthenticatorBusy());
        CameraFrames.deliver(camera, CameraFrames.EYES, 3);
        assertTrue(midaTor.isUserEnrolled("alice"));
        assertFalse(midaTor.continueAuth());

        // Any other reason ends the run.
        midaTor.verifyUser("alice");
        midaTor.stop(EVEnums.abort_reason.user_cancel);
        shadowOf(Looper.getMainLooper()).idle();
        // The abort line is at index 1, because index 0 still holds the earlier enrollment abort;
        // continueAuth then has nothing to resume.
        assertEquals("verify false EVUserAbortedError", listener.calls.get(1));
        assertFalse(midaTor.continueAuth());
    }

    @Test
    public void managesUsers() throws Exception {
        enroll("bob");
        enroll("alice");
        // Bob was enrolled first, yet the list comes back as alice, bob.
        assertEquals(Arrays.asList("alice", "bob"), midaTor.getEnrolledUsers());
        // An empty or null name returns false instead of throwing as enrollUser does with bad
        // names.
        assertFalse(midaTor.isUserEnrolled(""));
        assertFalse(midaTor.isUserEnrolled(null));

        midaTor.removeUser("BOB");
        assertEquals(Arrays.asList("alice"), midaTor.getEnrolledUsers());
        midaTor.removeAllUsers();
        assertEquals(0, midaTor.getEnrolledUsers().size());
    }

    @Test
    public void checkComplianceReportsDeviceAndLicense() throws Exception {
        Set<EVError> issues = new HashSet<>();
        // On the main thread with restricted mode off, the check passes and leaves the set empty,
        // as the later equality check requires.
        assertTrue(midaTor.checkCompliance("alice", issues));

        EVSettings.setBoolean(EVSettings.restricted_mode, true);
        assertFalse(midaTor.checkCompliance("alice", null));
        assertFalse(midaTor.checkCompliance("alice", issues));
        // The description is set on the shared EVUnsupportedDeviceError constant, so the test
        // reads it from there rather than from the set.
        assertEquals(app.getString(R.string.compliance_incompatible_message), EVError.EVUnsupportedDeviceError.getDescription());
        assertEquals(new HashSet<>(Arrays.asList(EVError.EVUnsupportedDeviceError)), issues);

        // Off the main thread the license server is asked too, and refuses.
        EVSettings.setBoolean(EVSettings.restricted_mode, false);
        Set<EVError> backgroundIssues = new HashSet<>();
        // The check runs on its own thread. join both waits for it and makes its writes to
        // backgroundIssues visible to this thread.
        Thread thread = new Thread(() -> midaTor.checkCompliance("alice", backgroundIssues));
        thread.start();
        thread.join();
        assertEquals(new HashSet<>(Arrays.asList(EVError.EVInvalidLicenseError)), backgroundIssues);
        assertEquals(app.getString(R.string.capture_license_invalid_suggestion), EVError.EVInvalidLicenseError.getDescription());
    }

    @Test
    public void captureListenerHearsProgress() throws Exception {
        listener = new CaptureListener();
        start(new MidaTorProperties("certificate"), (MidaTorLocalListener) listener);
        midaTor.enrollUser("alice", KEY);
        // One frame yields "began" and four more yield "completed"; the successful enrollment adds
        // no enroll line.
        CameraFrames.deliver(camera, CameraFrames.EYES, 1);
        assertEquals("[began]", listener.calls.toString());
        CameraFrames.deliver(camera, CameraFrames.EYES, 4);
        assertEquals("[began, completed]", listener.calls.toString());
    }

    @Test
    public void runsCodeOnTheUiThread() {
        List<String> ran = new ArrayList<>();
        // The delayed task waits 1000 ms, so idle() runs only "now"; idleFor then advances the
        // looper clock one second to run "later".
        midaTor.runCodeOnUIThread(() -> ran.add("later"), 1000);
        midaTor.runCodeOnUIThread(() -> ran.add("now"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[now]", ran.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[now, later]", ran.toString());

        midaTor.launchRootActivity(PermissionActivity.class, Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // Masking with these five flags checks that each one is set while allowing any others.
        // FLAG_ACTIVITY_SINGLE_TOP comes from the caller; launchRootActivity adds the other four.
        int flags = Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, started.getFlags() & flags);
    }
}
