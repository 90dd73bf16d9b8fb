/*
 * Builds a Robolectric Android environment in which MidaTorRemoteService can be bound and driven
 * the way a client app would drive it. The constructor grants the camera permission, adds a camera
 * and installs a signed client package. It makes that client's uid the calling uid and writes the
 * disableRegistration flag into the service's meta-data. Only then does it create the service and
 * wrap its onBind result as the AIDL interface. showWindow must run before frames, because
 * showWindow is where the camera that frames feeds is stored. idle runs posted main-looper work,
 * so window changes reach the Client only after it.
 */
package com.midator.remote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.WindowManager;

import com.midator.MidaTor;
import com.midator.core.CameraFrames;
import com.midator.core.CaptureController;
import com.midator.core.Subscribers;
import com.midator.evserviceinterface.aidl.IMidaTorRemoteCallback;
import com.midator.evserviceinterface.aidl.IMidaTorRemoteService;
import com.midator.evserviceinterface.aidl.data.EVEnrollCompletionRequest;
import com.midator.evserviceinterface.aidl.data.EVRegisterCompletionRequest;
import com.midator.evserviceinterface.aidl.data.EVSetupWindowRequest;
import com.midator.evserviceinterface.aidl.data.EVVerifyCompletionRequest;
import com.midator.ui.views.CaptureRelativeLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does the host's part for the remote service: Android binds it for a client app whose package
 * and signature the package manager knows, with a camera whose permission is granted; the display
 * gives the capture view its surface, and the camera delivers preview frames.
 */
public class RemoteHost {

    /**
     * The constructor passes this uid to callAs, so every binder call made through this host
     * counts as coming from CLIENT_PACKAGE unless callAs is used again.
     */
    public static final int CLIENT_UID = 10100;
    public static final String CLIENT_PACKAGE = "com.example.client";

    public final Application app = RuntimeEnvironment.getApplication();
    public final MidaTorRemoteService service;
    public final IMidaTorRemoteService binder;
    /**
     * Stays null until showWindow has started the preview, and frames delivers to it, so frames
     * before showWindow has no camera.
     */
    public Camera camera;

    /** What a client app hears through its callback. */
    public static class Client extends IMidaTorRemoteCallback.Stub {
        /**
         * One entry per callback, in the order received; completion entries also carry their
         * result, so a test can read the last entry to see the latest outcome.
         */
        public final List<String> calls = new ArrayList<>();
        /**
         * Only the latest request of each kind is kept here and in the next two fields; each new
         * callback overwrites it.
         */
        public EVEnrollCompletionRequest enrolled;
        public EVRegisterCompletionRequest registered;
        public EVVerifyCompletionRequest verified;

        public void windowAdded() {
            calls.add("windowAdded");
        }

        public void windowRemoved() {
            calls.add("windowRemoved");
        }

        public void enrollmentCompleted(EVEnrollCompletionRequest request) {
            calls.add("enrollmentCompleted " + request.getEnrollmentResult() + " " + request.getAbortReason());
            enrolled = request;
        }

        public void registrationCompleted(EVRegisterCompletionRequest request) {
            calls.add("registrationCompleted " + request.getVerificationResult());
            registered = request;
        }

        public void verificationCompleted(EVVerifyCompletionRequest request) {
            calls.add("verificationCompleted " + request.getVerificationResult());
            verified = request;
        }

        public void handleEvent(int eventCode, String[] keys, String[] values) {
            calls.add("event " + eventCode + " " + Arrays.toString(keys) + "=" + Arrays.toString(values));
        }
    }

    /**
     * The package, the uid mapping and the meta-data are all set before buildService, so they are
     * already in place when the service is created and bound.
     */
    public RemoteHost(boolean disableRegistration) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraFrames.addCamera();
        installClient(CLIENT_UID, CLIENT_PACKAGE);
        callAs(CLIENT_UID);

        // The returned ServiceInfo is edited and then written back with addOrUpdateService, so the
        // flag is what the package manager reports for the service.
        ServiceInfo info = shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, MidaTorRemoteService.class));
        info.metaData.putBoolean("disableRegistration", disableRegistration);
        shadowOf(app.getPackageManager()).addOrUpdateService(info);

        service = Robolectric.buildService(MidaTorRemoteService.class).create().get();
        binder = IMidaTorRemoteService.Stub.asInterface(service.onBind(new Intent()));
    }

    public void installClient(int uid, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // The signature bytes come from the package name, so each package gets its own fixed
        // signature; com.example.client signs with the bytes of "signature of com.example.client".
        info.signatures = new Signature[]{new Signature(("signature of " + packageName).getBytes())};
        PackageManager packageManager = app.getPackageManager();
        shadowOf(packageManager).installPackage(info);
        // Maps the uid back to the package, so looking up the packages of the calling uid finds
        // this package and its signature.
        shadowOf(packageManager).setPackagesForUid(uid, packageName);
    }

    /** The app whose calls the service gets next. */
    public void callAs(int uid) {
        // From here Binder.getCallingUid returns this uid, until it is set again.
        ShadowBinder.setCallingUid(uid);
    }

    /** Sets up the capture window and gives its view a surface, which starts the camera preview. */
    public CaptureRelativeLayout showWindow(Client client) throws Exception {
        // The requested window is 480 by 640, the same size later given to the surface. idle
        // follows so that the work the service posts to add the window runs before window() reads
        // it.
        binder.setupWindow(null, new EVSetupWindowRequest(0, 0, 480, 640), client);
        idle();
        CaptureRelativeLayout view = window();
        // Handing the view a surface is what starts the camera preview; the texture name 0 is only
        // there to build a SurfaceTexture.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        // The camera is read after the preview has started, so frames delivers to the camera that
        // is actually previewing.
        camera = CaptureController.getInstance(app).getCamera();
        return view;
    }

    public CaptureRelativeLayout window() {
        WindowManager windowManager = (WindowManager) service.getBaseContext().getSystemService(Application.WINDOW_SERVICE);
        List<android.view.View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // The newest view added is taken as the capture window; an empty list gives null, for
        // example after removeWindow has been idled.
        return views.isEmpty() ? null : (CaptureRelativeLayout) views.get(views.size() - 1);
    }

    public void frames(int pattern, int count) {
        // pattern picks the frame content, such as CameraFrames.EYES or CameraFrames.OTHER, and
        // count is how many frames are sent.
        CameraFrames.deliver(camera, pattern, count);
    }

    public void idle() {
        // Runs every task queued on the main looper, including callbacks the service posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        CaptureController.getInstance(app).shutdown();
        // Drops the subscriptions held by both the service and the current MidaTor, so nothing
        // stays subscribed into the next test.
        Subscribers.remove(service, MidaTor.currentMidaTor);
    }
}
