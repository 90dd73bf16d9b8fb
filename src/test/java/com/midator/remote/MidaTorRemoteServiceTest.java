/*
 * Drives the remote authentication service end to end through RemoteHost, calling its binder the
 * way a client app would. Each test binds a fresh service with a capture window already shown, and
 * the recording Client collects the callbacks and events. A run starts with a binder call such as
 * enrollUser, verifyUser or registerUser, but its result reaches the client only after camera
 * frames are fed and main-thread work is idled. callAs switches the calling app, which decides
 * whose stored keys a verify may use. Returned keys are checked against the DB and by verifying an
 * RSA signature over the nonce.
 */
package com.midator.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.midator.MidaTor;
import com.midator.activity.PermissionActivity;
import com.midator.core.CameraFrames;
import com.midator.core.EVSettings;
import com.midator.evserviceinterface.aidl.data.*;
import com.midator.evserviceinterface.constants.EVEnums;
import com.midator.evserviceinterface.constants.EVError;
import com.midator.evserviceinterface.constants.EVPermissionInfo;
import com.midator.ui.views.CaptureRelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MidaTorRemoteServiceTest {

    /**
     * A second installed app, reached through callAs, for cases where a different caller asks for
     * the same user.
     */
    private static final int OTHER_UID = 10200;
    private static final String OTHER_PACKAGE = "com.example.other";
    /**
     * At 21 bytes this nonce clears the validator's 8-byte minimum.
     */
    private static final byte[] NONCE = "a nonce of the client".getBytes();

    private RemoteHost host;
    /**
     * Kept across restart, so the calls recorded before a restart stay in its list.
     */
    private RemoteHost.Client client = new RemoteHost.Client();

    @Before
    public void setUp() throws Exception {
        // The false here is the disableRegistration flag that the binding test checks.
        host = new RemoteHost(false);
        host.installClient(OTHER_UID, OTHER_PACKAGE);
        host.showWindow(client);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The old host is closed before a new one is built, and the same client is attached to the new
     * window.
     */
    private void restart(boolean disableRegistration) throws Exception {
        host.close();
        host = new RemoteHost(disableRegistration);
        host.showWindow(client);
    }

    /**
     * Asserts the run started, then feeds five frames of the eye pattern, which these tests use to
     * reach a completed enrollment.
     */
    private EVEnrollCompletionRequest enroll(String userId) throws Exception {
        assertNull(host.binder.enrollUser(new EVEnrollRequest(userId, "certificate", null), client).getErrorMessage());
        host.frames(CameraFrames.EYES, 5);
        return client.enrolled;
    }

    /**
     * Verification gets fifteen frames of the given pattern, and the client keeps the resulting
     * completion request.
     */
    private EVVerifyCompletionRequest verify(String userId, int pattern) throws Exception {
        assertNull(host.binder.verifyUser(new EVVerifyRequest(userId, "certificate", NONCE), client).getErrorMessage());
        host.frames(pattern, 15);
        return client.verified;
    }

    /**
     * Reads the returned bytes as an X.509-encoded RSA public key.
     */
    private static RSAPublicKey publicKey(byte[] encoded) throws Exception {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * True only if the signature over NONCE checks out under this public key with SHA1withRSA.
     */
    private static boolean signed(byte[] publicKey, byte[] signedNonce) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(publicKey(publicKey));
        signature.update(NONCE);
        return signature.verify(signedNonce);
    }

    @Test
    public void bindStartsPermissionActivityAndSdk() throws Exception {
        // Binding started PermissionActivity with a result receiver, and it also created the
        // current MidaTor.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra("result_receiver"));
        assertNotNull(MidaTor.currentMidaTor);
        assertFalse(host.service.disableRegistration);
        assertFalse(host.service.disableWebSettings);

        // Restarting with true shows the constructor flag reaching the service.
        restart(true);
        assertTrue(host.service.disableRegistration);
    }

    @Test
    public void setupAndRemoveWindow() throws Exception {
        assertNotNull(host.window());
        assertFalse(host.binder.isAuthenticatorBusy());
        // A second setupWindow while a window is already shown adds no callback and leaves the
        // service idle, as the two-entry call list below shows.
        host.binder.setupWindow(null, new EVSetupWindowRequest(0, 0, 480, 640), client);
        assertFalse(host.binder.isAuthenticatorBusy());

        assertNull(host.binder.removeWindow().getErrorMessage());
        // Removal is posted, so the window is gone only after idling.
        host.idle();
        assertNull(host.window());
        assertEquals(Arrays.asList("windowAdded", "windowRemoved"), client.calls);
        assertFalse(host.binder.isAuthenticatorBusy());

        // With the camera denied, setupWindow reports an error and does not leave the service
        // busy.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals("Camera unavailable.", host.binder.setupWindow(null, new EVSetupWindowRequest(0, 0, 480, 640), client).getErrorMessage());
        assertFalse(host.binder.isAuthenticatorBusy());
    }

    @Test
    public void enrollGivesKeysAndStoresThemEncrypted() throws Exception {
        // Enrolling with a mixed-case id still stores the record under the lower-cased id, as the
        // select below shows.
        EVEnrollCompletionRequest enrolled = enroll("Alice");

        assertEquals(EVEnums.enroll_result.success, enrolled.getEnrollmentResult());
        // The user key is 32 bytes, and the public key has a 2048-bit modulus.
        assertEquals(32, enrolled.getUserKey().length);
        assertEquals(2048, publicKey(enrolled.getPublicKey()).getModulus().bitLength());
        // Event strings take the form code, keys, then values; here both abort_reason and result
        // are 0.
        assertTrue(client.calls.contains("event 165 [abort_reason, result]=[0, 0]"));

        // The record is keyed by client package plus a hash of its signature bytes, digested and
        // turned into a string the same way here.
        String appHash = EVServiceHelper.data2string(
                EVRemoteServiceHelper.digest(("signature of " + RemoteHost.CLIENT_PACKAGE).getBytes()));
        EVRemoteDBHelper.DBRecord record = new EVRemoteDBHelper(host.app, host.app.getFilesDir().getAbsolutePath())
                .select(RemoteHost.CLIENT_PACKAGE, appHash, "alice");
        // The stored user key differs from the one handed to the client.
        assertFalse(Arrays.equals(enrolled.getUserKey(), record.getUserKey()));
        assertNotNull(record.getAppKey());
    }

    @Test
    public void enrollRejectsWhatTheValidatorRejectsAndASecondRun() throws Exception {
        // A blank certificate fails with the validator's message behind the service's own prefix.
        assertEquals("enrollUser service failed: error=License Certificate argument is required on enroll request.",
                host.binder.enrollUser(new EVEnrollRequest("alice", " ", null), client).getErrorMessage());

        // While the window is being added, the service is busy and starts no run.
        host.binder.removeWindow();
        // Idling first completes the removal, so the next setupWindow begins a fresh add.
        host.idle();
        host.binder.setupWindow(null, new EVSetupWindowRequest(0, 0, 480, 640), client);
        // The window add is still pending here, since nothing was idled.
        assertTrue(host.binder.enrollUser(new EVEnrollRequest("alice", "certificate", null), client).isAuthBusy());
        host.idle();

        // Once idled, enrolling succeeds, and a second enroll during that run is refused as busy.
        assertNull(host.binder.enrollUser(new EVEnrollRequest("alice", "certificate", null), client).getErrorMessage());
        EVEnrollResponse second = host.binder.enrollUser(new EVEnrollRequest("bob", "certificate", null), client);
        assertTrue(second.isAuthBusy());
    }

    @Test
    public void verifySignsTheNonce() throws Exception {
        EVEnrollCompletionRequest enrolled = enroll("alice");

        // Verifying returns the same user key that enrollment gave, plus a nonce signature that
        // the enrolled public key accepts.
        EVVerifyCompletionRequest verified = verify("alice", CameraFrames.EYES);
        assertEquals(EVEnums.verify_result.success, verified.getVerificationResult());
        assertArrayEquals(enrolled.getUserKey(), verified.getUserKey());
        assertTrue(signed(enrolled.getPublicKey(), verified.getSignedNonce()));

        // Frames of the other pattern end in a failed result.
        assertEquals(EVEnums.verify_result.failed, verify("alice", CameraFrames.OTHER).getVerificationResult());

        // An app that never registered the user gets no key.
        host.callAs(OTHER_UID);
        // The other app gets no_enrollments and no signed nonce.
        verified = verify("alice", CameraFrames.EYES);
        assertEquals(EVEnums.verify_result.no_enrollments, verified.getVerificationResult());
        assertNull(verified.getSignedNonce());
    }

    @Test
    public void registerGivesAnotherAppItsKeys() throws Exception {
        enroll("alice");
        host.callAs(OTHER_UID);

        // The second app registers the user already enrolled by the first, which needs its own run
        // of five frames.
        assertNull(host.binder.registerUser(new EVRegisterRequest("alice", "certificate", null), client).getErrorMessage());
        host.frames(CameraFrames.EYES, 5);
        EVRegisterCompletionRequest registered = client.registered;
        assertEquals(EVEnums.verify_result.success, registered.getVerificationResult());

        // The verify, still made as the second app, returns that app's registered key and signs
        // with its own key pair.
        EVVerifyCompletionRequest verified = verify("alice", CameraFrames.EYES);
        assertArrayEquals(registered.getUserKey(), verified.getUserKey());
        assertTrue(signed(registered.getPublicKey(), verified.getSignedNonce()));
        assertEquals(2048, publicKey(registered.getPublicKey()).getModulus().bitLength());
    }

    @Test
    public void disabledRegistrationUsesTheUserKey() throws Exception {
        restart(true);
        byte[] userKey = "the client's own user key".getBytes();
        // With registration disabled, the key the client passed in is stored, and no public key is
        // returned.
        host.binder.enrollUser(new EVEnrollRequest("alice", "certificate", userKey), client);
        host.frames(CameraFrames.EYES, 5);
        assertNull(client.enrolled.getPublicKey());

        // Verify hands back the client's own key, and registration queries report that they are
        // disabled.
        assertArrayEquals(userKey, verify("alice", CameraFrames.EYES).getUserKey());
        assertEquals("isUserRegistered service failed: error=Registration functionality is disabled.",
                host.binder.isUserRegistered(new EVIsUserRegisteredRequest("alice")).getErrorMessage());
        assertEquals("unregisterAllUsers service failed: error=Registration functionality is disabled.",
                host.binder.unregisterAllUsers().getErrorMessage());
    }

    @Test
    public void managesUsersAndRegistrations() throws Exception {
        enroll("alice");
        enroll("bob");
        // A custom interface is used because isUserRegistered throws a checked exception, which a
        // standard Predicate could not.
        IsRegistered isRegistered = userId -> host.binder.isUserRegistered(new EVIsUserRegisteredRequest(userId)).isRegistered();

        assertTrue(host.binder.isUserEnrolled(new EVIsUserEnrolledRequest("ALICE")).isEnrolled());
        assertEquals(Arrays.asList("alice", "bob"), host.binder.getEnrolledUsers().getUserIds());
        // Enrolling in this app also lists both users as registered.
        assertEquals(Arrays.asList("alice", "bob"), host.binder.getRegisteredUsers().getUserIds());
        assertTrue(isRegistered.of("alice"));

        // Unregistering drops the registration but keeps the enrollment, which only removeUser or
        // removeAllUsers delete.
        host.binder.unregisterUser(new EVUnregisterUserRequest("alice"));
        assertFalse(isRegistered.of("alice"));
        assertTrue(host.binder.isUserEnrolled(new EVIsUserEnrolledRequest("alice")).isEnrolled());
        host.binder.unregisterAllUsers();
        assertEquals(Collections.emptyList(), host.binder.getRegisteredUsers().getUserIds());

        host.binder.removeUser(new EVRemoveUserRequest("alice"));
        assertEquals(Arrays.asList("bob"), host.binder.getEnrolledUsers().getUserIds());
        host.binder.removeAllUsers();
        assertEquals(Collections.emptyList(), host.binder.getEnrolledUsers().getUserIds());
    }

    /**
     * Lets the lambda above throw the binder call's checked exceptions.
     */
    interface IsRegistered {
        boolean of(String userId) throws Exception;
    }

    @Test
    public void checkComplianceAsksTheLicenseServerOffTheMainThread() throws Exception {
        EVCheckComplianceRequest request = new EVCheckComplianceRequest("alice", "certificate");
        // The check on the test's own thread reports compliant.
        assertTrue(host.binder.checkCompliance(request).isCompliant());

        // The one-element array carries the result out of the lambda, and join ensures it is
        // written before it is read.
        EVCheckComplianceResponse[] response = new EVCheckComplianceResponse[1];
        Thread binderThread = new Thread(() -> {
            try {
                response[0] = host.binder.checkCompliance(request);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        binderThread.start();
        binderThread.join();
        // Called from another thread, the same request comes back not compliant with only the
        // invalid license error.
        assertFalse(response[0].isCompliant());
        assertEquals(Collections.singleton(EVError.EVInvalidLicenseError), response[0].getEVErrors());
    }

    @Test
    public void readsAndWritesSettings() throws Exception {
        // The default max_verification_attempts reads 3; after it is set to 5, getSettings reports
        // the new value.
        assertEquals("3", host.binder.getSetting(new EVGetSettingRequest(EVSettings.max_verification_attempts)).getValue());
        host.binder.setSetting(new EVSetSettingRequest(EVSettings.max_verification_attempts, "5"));
        assertEquals("5", host.binder.getSettings().getSettings().get(EVSettings.max_verification_attempts));
        assertEquals(EVSettings.getVersion(), host.binder.getVersion().getVersion());
    }

    @Test
    public void permissionInfoOfAGrantedCamera() throws Exception {
        // With the camera granted, exactly one entry is reported, and it is approved.
        EVPermissionInfo[] infos = host.binder.getPermissionInfo().getPermissionInfo();
        assertEquals(1, infos.length);
        assertEquals(EVPermissionInfo.Approval.GRANTED, infos[0].getApproval());
    }

    @Test
    public void permissionInfoAsksThroughPermissionActivity() throws Exception {
        // Clearing started activities makes the next one read below the permission request this
        // call triggers.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(host.app).clearNextStartedActivities();
        EVGetPermissionInfoResponse[] response = new EVGetPermissionInfoResponse[1];
        Thread binderThread = new Thread(() -> {
            try {
                response[0] = host.binder.getPermissionInfo();
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        binderThread.start();
        // The binder call blocks, so the loop polls until that thread sits in a timed wait, or has
        // ended.
        while (binderThread.isAlive() && binderThread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }

        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(host.app).getNextStartedActivity()).create().get();
        // Answering request code 3 with a denial releases the waiting call, which then reports the
        // permission as revoked.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        binderThread.join();
        assertEquals(EVPermissionInfo.Approval.REVOKED, response[0].getPermissionInfo()[0].getApproval());
    }

    @Test
    public void forwardsEventsWithThePreviewGeometry() throws Exception {
        CaptureRelativeLayout view = host.window();
        // With a window shown, the forwarded event gains preview_w equal to the view's preview
        // width.
        host.binder.publishEvent(33, new String[0], new String[0]);
        host.idle();
        String event = client.calls.get(client.calls.size() - 1);
        assertTrue(event, event.startsWith("event 33 "));
        assertTrue(event, event.contains("preview_w") && event.contains(String.valueOf(view.getPreviewW())));

        // Without the window, the event goes on without the geometry.
        host.binder.removeWindow();
        host.idle();
        host.binder.publishEvent(33, new String[0], new String[0]);
        host.idle();
        assertEquals("event 33 []=[]", client.calls.get(client.calls.size() - 1));
    }

    @Test
    public void lowLightingPublishes198() throws Exception {
        // A light sensor is added to the service's sensor manager before enrolling, so the run can
        // listen to it.
        SensorManager sensorManager = (SensorManager) host.service.getBaseContext().getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        ((ShadowSensorManager) Shadow.extract(sensorManager)).addSensor(light);

        host.binder.enrollUser(new EVEnrollRequest("alice", "certificate", null), client);
        ((ShadowSensorManager) Shadow.extract(sensorManager)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{2f}).build());
        // After a reading of 2 and one second of main-looper time, the client must have received
        // event 198.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(client.calls.toString(), client.calls.contains("event 198 []=[]"));
    }

    @Test
    public void stopContinueAndCameraError() throws Exception {
        host.binder.enrollUser(new EVEnrollRequest("alice", "certificate", null), client);
        // Two frames leave the enrollment unfinished, so stop aborts it with app_background.
        host.frames(CameraFrames.EYES, 2);
        assertNull(host.binder.stop().getErrorMessage());
        host.idle();
        assertEquals("enrollmentCompleted aborted app_background", client.calls.get(client.calls.size() - 1));

        // continueAuth succeeds once after the stop, and a second call returns an error.
        assertNull(host.binder.continueAuth().getErrorMessage());
        assertNotNull(host.binder.continueAuth().getErrorMessage());
        host.binder.enrollUser(new EVEnrollRequest("bob", "certificate", null), client);
        // A camera error during a new run aborts it with abort_camera_exception.
        host.service.onError(100, host.camera);
        host.idle();
        assertEquals("enrollmentCompleted aborted abort_camera_exception", client.calls.get(client.calls.size() - 1));
    }
}
