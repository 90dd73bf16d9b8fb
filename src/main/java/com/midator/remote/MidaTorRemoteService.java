/*
 * Exposes an AIDL binder through which client apps start camera-based enrollment, registration and
 * verification in the mMidaTor SDK object, manage enrolled users and settings, and host a capture
 * view in a panel window attached to the client's window token. Binder calls keep per-session
 * state in fields after resetSession clears them: caller app id and signature hash, user id, keys,
 * nonce and callback. Window work is posted to a Handler on the main thread. SDK progress returns
 * as published events into handleEvent, which forwards each subscribed event to the client
 * callback. On completion codes it builds completion objects that create, store or unlock an RSA
 * key pair kept encrypted in EVRemoteDBHelper. Light and rotation sensors run during a session for
 * a delayed low-light check and camera orientation updates, and PermissionActivity reports camera
 * permission back through a ResultReceiver.
 */
package com.midator.remote;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.midator.MidaTor;
import com.midator.MidaTorProperties;
import com.midator.R;
import com.midator.activity.PermissionActivity;
import com.midator.core.CaptureController;
import com.midator.core.EVCamera;
import com.midator.core.EVPublisherSubscriber;
import com.midator.core.EVSettings;
import com.midator.evserviceinterface.aidl.IMidaTorRemoteCallback;
import com.midator.evserviceinterface.aidl.IMidaTorRemoteService;
import com.midator.evserviceinterface.aidl.data.EVCheckComplianceRequest;
import com.midator.evserviceinterface.aidl.data.EVCheckComplianceResponse;
import com.midator.evserviceinterface.aidl.data.EVContinueAuthResponse;
import com.midator.evserviceinterface.aidl.data.EVEnrollCompletionRequest;
import com.midator.evserviceinterface.aidl.data.EVEnrollRequest;
import com.midator.evserviceinterface.aidl.data.EVEnrollResponse;
import com.midator.evserviceinterface.aidl.data.EVGetEnrolledUsersResponse;
import com.midator.evserviceinterface.aidl.data.EVGetPermissionInfoResponse;
import com.midator.evserviceinterface.aidl.data.EVGetRegisteredUsersResponse;
import com.midator.evserviceinterface.aidl.data.EVGetSettingRequest;
import com.midator.evserviceinterface.aidl.data.EVGetSettingResponse;
import com.midator.evserviceinterface.aidl.data.EVGetSettingsResponse;
import com.midator.evserviceinterface.aidl.data.EVGetVersionResponse;
import com.midator.evserviceinterface.aidl.data.EVIsUserEnrolledRequest;
import com.midator.evserviceinterface.aidl.data.EVIsUserEnrolledResponse;
import com.midator.evserviceinterface.aidl.data.EVIsUserRegisteredRequest;
import com.midator.evserviceinterface.aidl.data.EVIsUserRegisteredResponse;
import com.midator.evserviceinterface.aidl.data.EVRegisterCompletionRequest;
import com.midator.evserviceinterface.aidl.data.EVRegisterRequest;
import com.midator.evserviceinterface.aidl.data.EVRegisterResponse;
import com.midator.evserviceinterface.aidl.data.EVRemoveAllUsersResponse;
import com.midator.evserviceinterface.aidl.data.EVRemoveUserRequest;
import com.midator.evserviceinterface.aidl.data.EVRemoveUserResponse;
import com.midator.evserviceinterface.aidl.data.EVRemoveWindowResponse;
import com.midator.evserviceinterface.aidl.data.EVServiceHelper;
import com.midator.evserviceinterface.aidl.data.EVSetSettingRequest;
import com.midator.evserviceinterface.aidl.data.EVSetSettingResponse;
import com.midator.evserviceinterface.aidl.data.EVSetupWindowRequest;
import com.midator.evserviceinterface.aidl.data.EVSetupWindowResponse;
import com.midator.evserviceinterface.aidl.data.EVStopResponse;
import com.midator.evserviceinterface.aidl.data.EVUnregisterAllUsersResponse;
import com.midator.evserviceinterface.aidl.data.EVUnregisterUserRequest;
import com.midator.evserviceinterface.aidl.data.EVUnregisterUserResponse;
import com.midator.evserviceinterface.aidl.data.EVVerifyCompletionRequest;
import com.midator.evserviceinterface.aidl.data.EVVerifyRequest;
import com.midator.evserviceinterface.aidl.data.EVVerifyResponse;
import com.midator.evserviceinterface.constants.EVEnums;
import com.midator.evserviceinterface.constants.EVError;
import com.midator.evserviceinterface.constants.EVEvents;
import com.midator.evserviceinterface.constants.EVPermissionInfo;
import com.midator.listeners.MidaTorLocalListener;
import com.midator.ui.views.CaptureRelativeLayout;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Remote MidaTor service.
 */
public class MidaTorRemoteService extends Service implements Handler.Callback, EVPublisherSubscriber.EVSubscriber, SensorEventListener, Camera.ErrorCallback {

    private static final String TAG = MidaTorRemoteService.class.getSimpleName();
    /**
     * Mode strings passed to setSharpParameters before a session starts; registration and
     * verification both use kMODE_VERIFY.
     */
    private static final String kMODE_ENROLL = "1";
    private static final String kMODE_VERIFY = "2";


    /**
     * Result code the permission receiver accepts; any other resultCode is dropped without waking
     * a waiting getPermissionInfo call.
     */
    public static final int RESULT_OK = 1;
    /**
     * Written by mResultReceiver from the permission result bundle, defaulting to false when the
     * key is absent.
     */
    private boolean mPermissionCamera = false;
    private boolean mPermissionStorage  = false;
    /**
     * Keys shared with PermissionActivity: kKEY_RECEIVER carries mResultReceiver in the launch
     * intent, and the others name entries read back in onReceiveResult.
     */
    public static final String kKEY_RECEIVER = "result_receiver";
    public static final String kKEY_PERMISSION_CAMERA = "camera_permission";
    public static final String kKEY_PERMISSION_STORAGE = "storage_permission";
    public static final String kKEY_PERMISSION_INFO = "camera_permission_info";


    /**
     * Created in init only when registration is enabled; holds per-app, per-user records of an
     * encrypted private key and an encrypted user key.
     */
    private EVRemoteDBHelper mDBHelper;
    /**
     * Client callback from the most recent enroll, register, verify or setupWindow call; all
     * events and completions go to this one callback, so a later call from another client replaces
     * it.
     */
    private IMidaTorRemoteCallback mCallback;
    /**
     * Caller package name and signing-certificate hash filled by resetSession; together with
     * mUserId they key the DB records.
     */
    private String mAppId;
    private String mAppHash;
    private String mUserId;
    /**
     * Key handed back to the client on completion; taken from the request, or generated when the
     * request's key is null or empty.
     */
    private byte[] mUserKey;
    /**
     * Key passed to the SDK at enrollment and used to encrypt the DB record; a freshly generated
     * key when registration is enabled, otherwise the same array as mUserKey.
     */
    private byte[] mMidaTorKey;
    /**
     * Nonce from verifyUser that createVerifyCompletion signs with the stored private key.
     */
    private byte[] mNonce;
    /**
     * Null after resetSession, true for registerUser and false for verifyUser; handleEvent treats
     * anything but TRUE as a verification.
     */
    private Boolean mIsRegister;
    private MidaTor mMidaTor;


    /**
     * True from the moment a view add or removal is requested until handleMessage finishes it;
     * isAuthenticatorBusy reports busy meanwhile, so no session starts against a half-built
     * window.
     */
    private boolean mWindowBusy;
    /**
     * Brightness of a fresh LayoutParams captured in onCreate, restored by shutdownCamera after
     * setupWindow forced full brightness.
     */
    private float originalScreenBrightness;
    private WindowManager mWindowManager;
    private CaptureRelativeLayout mView;
    private WindowManager.LayoutParams mLayoutParams;
    private Handler mHandler;
    /**
     * Message codes for handleMessage; each message carries mLayoutParams as obj, but the handler
     * reads the field directly.
     */
    private final int ADD_VIEW = 100;
    private final int REMOVE_VIEW = 101;
    private final int MOVE_VIEW = 102;
    /**
     * Translations applied to a newly added view only when nonzero; MOVE_VIEW applies
     * pendingTranslationY to a view that already exists.
     */
    private float pendingTranslationY = 0.0f;
    private float pendingTranslationX = 0.0f;

    /**
     * Runs on the looper mHandler was built on, the main thread since onCreate creates it, so
     * WindowManager and view calls happen there rather than on binder threads. Returning false
     * lets Handler's own handleMessage run as well, and Handler leaves that method empty.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case ADD_VIEW:
                Log.d(TAG, "add view");
                // The view is inflated fresh for each add, so capture state never survives a
                // remove and re-add.
                mView = (CaptureRelativeLayout) View.inflate(this, R.layout.midator_capture_layout, null);
                // mLayoutParams must already hold the client's window token from setupWindow;
                // WindowManager rejects a panel window without a valid token.
                mWindowManager.addView(mView, mLayoutParams);
                if (mCallback != null) {
                    try {
                        mCallback.windowAdded();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "view added but no mCallback to notify");
                }

                // Translations are set after addView so they act on the attached view.
                if(pendingTranslationY != 0.0f) mView.setTranslationY(pendingTranslationY);
                if(pendingTranslationX != 0.0f) mView.setTranslationX(pendingTranslationX);
                mWindowBusy = false;
                break;
            case REMOVE_VIEW:
                Log.d(TAG, "REMOVE_VIEW");
                if (mView != null) {
                    // Pushes the restored brightness onto the view before it is detached.
                    mView.setLayoutParams(mLayoutParams);
                    mView.shutdown();
                    if (mWindowManager != null && mView != null) mWindowManager.removeView(mView);
                    // Nulling mView lets the next setupWindow add a new view; windowRemoved is
                    // sent only when a view actually existed.
                    mView = null;
                    if (mCallback != null) {
                        try {
                            mCallback.windowRemoved();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Cleared even when no view existed, so a removeWindow with nothing attached never
                // leaves the service busy.
                mWindowBusy = false;
                break;
            case MOVE_VIEW:
                Log.d(TAG, "MOVE_VIEW");
                if (mView != null) {
                    mView.setTranslationY(pendingTranslationY);
                }
                break;
        }
        return false;
    }

    /**
     * Restores the saved brightness into mLayoutParams and queues REMOVE_VIEW. It does nothing
     * before onCreate has built the params and posts nothing when no view is attached. The removal
     * itself happens later on the handler thread.
     */
    private synchronized void shutdownCamera()
    {
        Log.d(TAG, "shutdownCamera");
        if(mLayoutParams != null) {
            mLayoutParams.screenBrightness = originalScreenBrightness;

            if(mView != null && mHandler != null)
            {
                mHandler.obtainMessage(REMOVE_VIEW, mLayoutParams).sendToTarget();
            }
        }
    }
    /**
     * -1 means no light reading since the last enableSensors; the low-light check skips until a
     * real lux value arrives.
     */
    private float mCurrentLux = -1f;
    /**
     * Threshold read for each session in startLowLightingCheck; zero or negative turns the check
     * off.
     */
    private float _signalLightingLowThreshold;
    /**
     * Static reference that keeps the capture controller singleton reachable for
     * setSharpParameters in the enroll, register and verify calls.
     */
    private static CaptureController _captureController;
    /**
     * Flags read from the service's manifest meta-data in init; both stay false if the meta-data
     * cannot be read.
     */
    boolean disableRegistration;
    boolean disableWebSettings;

    /**
     * Reads the meta-data flags, builds the SDK object once and subscribes this service to its
     * events, then opens the DB when registration is enabled. Each step catches and logs its own
     * failure. A failed step leaves its field null, and later binder calls report the resulting
     * error in their responses.
     */
    private void init(ContextWrapper context) {
        // Read META settings
        try {
            final ComponentName myService = new ComponentName(MidaTorRemoteService.this, getClass());
            // metaData is null when the service declares no meta-data; the exception that follows
            // is caught below, and both flags stay false.
            final Bundle data = getPackageManager().getServiceInfo(myService, PackageManager.GET_META_DATA).metaData;
            disableRegistration = data.getBoolean("disableRegistration");
            disableWebSettings = data.getBoolean("disableWebSettings");
        } catch (Throwable ex) {
            Log.w(TAG, "Failed to read Android Service's meta-data.", ex);
        }

        // Initialize MidaTor SDK
        Log.d(TAG, "disableRegistration=" + disableRegistration);
        Log.d(TAG, "disableWebSettings=" + disableWebSettings);

        // Guarded so a second init never replaces the SDK instance or adds a second subscription.
        if (mMidaTor == null) {
            try {
                Log.d(TAG, "Launching new MidaTor SDK...");

                MidaTorProperties properties = new MidaTorProperties();
                properties.setDisableWebSettings(disableWebSettings);
                mMidaTor = new MidaTor(context, new EVListener(),properties);
                // From here on, the publisher calls handleEvent for the codes listed in
                // getSubscriptions.
                EVPublisherSubscriber.getInstance().addSubscriber(this);
            } catch (Throwable ex) {
                Log.e(TAG, "Failed to initialize MidaTor SDK", ex);
            }
        }
        if (!disableRegistration && mDBHelper == null) {
            try {
                // Needs mMidaTor for its data directory; if SDK creation failed above, this
                // throws, the exception is caught, and mDBHelper stays null.
                mDBHelper = new EVRemoteDBHelper(MidaTorRemoteService.this, mMidaTor.getDataDirectory());
            } catch (Throwable ex) {
                Log.e(TAG, "Failed to initialize MidaTor Remote Service DB.", ex);
            }
        }
        //hold a reference to the capture controller here
        _captureController = CaptureController.getInstance(getBaseContext());
    }

    /**
     * Starts the permission activity first, then initialises the SDK and the window machinery. The
     * Handler is created here so that window messages run on the main thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Starting MidaTor Remote Service onCreate...");


        // mResultReceiver is already built by its field initialiser, so the activity can report
        // the permission result back to this service.
        Intent intent = new Intent(MidaTorRemoteService.this, PermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(kKEY_RECEIVER, mResultReceiver);
        startActivity(intent);

        // Initialize context
        init(this);


        // Initialize Window Manager
        mHandler = new Handler(this) ;
        // Views are added with TYPE_APPLICATION_PANEL params, which attach to the client's window
        // through the token that setupWindow sets.
        mWindowManager = (WindowManager) getBaseContext().getSystemService(WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        // Captures the default brightness before setupWindow overrides it.
        originalScreenBrightness = mLayoutParams.screenBrightness;
        Log.d(TAG, "Finished MidaTor Remote Service onCreate");
    }

    /**
     * Not sticky: if the process is killed, the system does not restart the service by itself;
     * clients reach it by binding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent + " | starting non-sticky MidaTor service ");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client binds to this same stub, so all clients share the session fields and the
        // single mCallback.
        return mMidaTorServiceBinder;
    }

    /**
     * Binder methods run on binder threads. Each builds a response object and turns any Throwable
     * into an error message on it instead of throwing; publishEvent is the one exception.
     */
    private final IMidaTorRemoteService.Stub mMidaTorServiceBinder = new IMidaTorRemoteService.Stub() {

        // Returns EVSettings.getVersion(); any failure goes into the response's error message.
        @Override
        public EVGetVersionResponse getVersion() throws RemoteException {
            EVGetVersionResponse response = new EVGetVersionResponse();
            try {
                checkSystem();

                final String version = EVSettings.getVersion();
                response.setVersion(version);
            } catch (Throwable ex) {
                final String msg = "getSetting service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        boolean started = false;
        // Returns false without touching the camera when camera permission is denied. Otherwise it
        // asks the capture controller for its camera and registers this service as the camera's
        // error callback, so onError sees camera failures. A null camera also yields false, which
        // callers report as Camera unavailable.
        public boolean   getCamera() {

            int permissionCheck =  ContextCompat.checkSelfPermission(MidaTorRemoteService.this, Manifest.permission.CAMERA);

            if(permissionCheck == PackageManager.PERMISSION_DENIED)
                return false;

            Camera camera = CaptureController.getInstance(getBaseContext()).getCamera();

            if (camera != null) {
                camera.setErrorCallback(MidaTorRemoteService.this);
            }

            return camera != null;
        }
        // Shuts down the capture controller singleton; removeWindow calls this after queuing the
        // view removal.
        public void releaseCamera()
        {
            CaptureController.getInstance(getBaseContext()).shutdown();
        }

        // Requires the camera first, then stores cb. Only when no view exists does it fill
        // mLayoutParams from the request and post ADD_VIEW. The response returns before the view
        // is attached, and the client learns of attachment through windowAdded. If a view is
        // already present, the call changes only the callback and returns no error.
        @Override
        public EVSetupWindowResponse setupWindow(IBinder containingWindowToken, EVSetupWindowRequest request, IMidaTorRemoteCallback cb) throws RemoteException {

            EVSetupWindowResponse response = new EVSetupWindowResponse();
            if(!getCamera())
            {
                response.setErrorMessage("Camera unavailable.");
                return response;
            }
            try {

                mCallback = cb;

                if(mView == null) {
                    // Set before posting, so isAuthenticatorBusy reports busy until handleMessage
                    // attaches the view.
                    mWindowBusy=true;
                    mLayoutParams.format = PixelFormat.RGBA_8888;
                    // Not focusable, so key input stays with the client's window.
                    mLayoutParams.flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                    // The panel attaches to the client's window through this token.
                    mLayoutParams.token = containingWindowToken;
                    mLayoutParams.x = request.getX();
                    mLayoutParams.y = request.getY();
                    mLayoutParams.width = request.getWidth();
                    mLayoutParams.height = request.getHeight();
                    mLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                    // With CENTER_HORIZONTAL gravity, request x is an offset from the horizontal
                    // centre rather than from the left edge; y is measured from the top.
                    mLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    mHandler.obtainMessage(ADD_VIEW, mLayoutParams).sendToTarget();
                }
            } catch (Throwable ex) {
                // Cleared here because no ADD_VIEW will run to clear it.
                mWindowBusy = false;
                final String msg = "setupWindow service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Starts an enrollment session in order: camera check, request validation, session reset,
        // then key preparation and the SDK call. A busy authenticator is reported with setAuthBusy
        // rather than an exception. Sensors and the low-light check start after the SDK call
        // whether or not enrollment began.
        @Override
        public EVEnrollResponse enrollUser(EVEnrollRequest request, IMidaTorRemoteCallback cb) {
            EVEnrollResponse response = new EVEnrollResponse();


            if(!getCamera())
            {
                response.setErrorMessage("Camera unavailable.");
                return response;
            }

            // The manufacturer name is lower-cased, so the prefix match on SHARP_FIX ignores case.
            if (_captureController != null && Build.MANUFACTURER.toLowerCase().startsWith(SHARP_FIX)) {
                _captureController.setSharpParameters(kMODE_ENROLL);
            }


            try {
                // Validate request
                EVRemoteValidator.validate(request);

                // Reset current session
                resetSession();

                // Check if system is ready
                checkSystem();

                // Save enrollment details
                mCallback = cb;
                mUserId = request.getUserId();

                final String licenseCertificate = request.getLicenseCertificate();

                Log.d(TAG, "Starting enrollUser service: mUserId=" + mUserId + "; mAppId=" + mAppId + "; mAppHash=" + mAppHash + "; license=" + licenseCertificate);

                // User key is used as MidaTor key in non-registration mode.
                mUserKey = request.getUserKey();
                // A null or empty key from the client is replaced by the bytes of a generated
                // string.
                if (mUserKey == null || mUserKey.length == 0) {
                    Log.d(TAG, "Generating user key...");
                    mUserKey = EVServiceHelper.generate(32).getBytes();
                }

                // MidaTor Encryption Key
                if (!disableRegistration) {
                    // Delete current record from the DB
                    mDBHelper.delete(mUserId);

                    // Generate MidaTor Key
                    mMidaTorKey = EVRemoteServiceHelper.generateMidaTorKey();
                } else {
                    // In registration mode the branch above first deletes the user's record
                    // through the user-id-only delete and generates a fresh SDK key. Without
                    // registration there is no DB record, so the client's user key itself becomes
                    // the SDK key and is released back as the user key in createVerifyCompletion.
                    mMidaTorKey = mUserKey;
                }

                // Start enrollment
                mMidaTor.setLicenseCertificate(licenseCertificate);
                // Short-circuits, so enrollUser is not called at all while the window or SDK is
                // busy and a running session is left untouched; a false return from the SDK is
                // reported the same way.
                boolean isEnrolling = !isAuthenticatorBusy() && mMidaTor.enrollUser(mUserId, mMidaTorKey);
                if (!isEnrolling) {
                    final String msg = "enrollUser service failed: Enrollment already started";
                    Log.e(TAG, msg);
                    response.setAuthBusy();
                    response.setErrorMessage(msg);
                }

                // Enable sensors for low lighting
                enableSensors();

                // Start low lighting checks
                startLowLightingCheck();

            } catch (Throwable ex) {
                final String msg = "enrollUser service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;
        }
        // Lower-case manufacturer prefix matched by the enroll, register and verify calls before
        // they apply setSharpParameters.
        private static final String SHARP_FIX="sharp";
        @Override
        public EVRegisterResponse registerUser(EVRegisterRequest request, IMidaTorRemoteCallback cb) {
            EVRegisterResponse response = new EVRegisterResponse();


            if(!getCamera())
            {
                response.setErrorMessage("Camera unavailable.");
                return response;
            }

            if (_captureController != null && Build.MANUFACTURER.toLowerCase().startsWith(SHARP_FIX)) {
                _captureController.setSharpParameters(kMODE_VERIFY);
            }


            try {
                // Validate request
                EVRemoteValidator.validate(request);

                // Reset current session
                resetSession();

                // Save verification details
                mCallback = cb;
                mUserId = request.getUserId();
                mIsRegister = true;

                Log.d(TAG, "Starting registerUser service: mUserId=" + mUserId + "; mAppId=" + mAppId + "; mAppHash=" + mAppHash);

                // Start verification
                mMidaTor.setLicenseCertificate(request.getLicenseCertificate());
                if (!disableRegistration) {
                    // Delete current record from the DB
                    mDBHelper.delete(mAppId, mAppHash, mUserId);
                }

                // Generate user key if none was given
                mUserKey = request.getUserKey();
                // As in enrollUser, an absent key is generated; it is encrypted and returned only
                // after a successful verification.
                if (mUserKey == null || mUserKey.length == 0) {
                    Log.d(TAG, "Generating user key...");
                    mUserKey = EVServiceHelper.generate(32).getBytes();
                }

                // Start verification
                boolean isVerifying = !isAuthenticatorBusy() && mMidaTor.verifyUser(mUserId);
                if (!isVerifying) {
                    final String msg = "registerUser service failed: Verification already started";
                    Log.e(TAG, msg);
                    response.setAuthBusy();
                    response.setErrorMessage(msg);
                }

                // Enable sensors for low lighting
                enableSensors();

                // Start low lighting checks
                startLowLightingCheck();

            } catch (Throwable ex) {
                final String msg = "registerUser service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;
        }

        // Starts a verification whose completion, through createVerifyCompletion, returns the user
        // key. In registration mode it also returns a signature over the request nonce made with
        // the caller's stored private key. The nonce waits in mNonce until then.
        @Override
        public EVVerifyResponse verifyUser(EVVerifyRequest request, IMidaTorRemoteCallback cb) {
            EVVerifyResponse response = new EVVerifyResponse();


            if(!getCamera())
            {
                response.setErrorMessage("Camera unavailable.");
                return response;
            }

            if (_captureController != null && Build.MANUFACTURER.toLowerCase().startsWith(SHARP_FIX)) {
                _captureController.setSharpParameters(kMODE_VERIFY);
            }


            try {
                // Validate request
                EVRemoteValidator.validate(request);

                // Reset current session
                resetSession();

                // Save verification details
                mCallback = cb;
                mUserId = request.getUserId();
                // Kept for signing at completion; resetSession clears it, so starting a new
                // session before completion discards it.
                mNonce = request.getNonce();
                mIsRegister = false;

                Log.d(TAG, "Starting verifyUser service: mUserId=" + mUserId + "; mAppId=" + mAppId + "; mAppHash=" + mAppHash + "; mNonce=" + EVServiceHelper.data2string(mNonce));

                // Start verification
                mMidaTor.setLicenseCertificate(request.getLicenseCertificate());
                boolean isVerifying = !isAuthenticatorBusy() && mMidaTor.verifyUser(mUserId);
                if (!isVerifying) {
                    final String msg = "verifyUser service failed: Verification already started";
                    Log.e(TAG, msg);
                    response.setAuthBusy();
                    response.setErrorMessage(msg);
                }

                // Enable sensors for low lighting
                enableSensors();

                // Start low lighting checks
                startLowLightingCheck();

            } catch (Throwable ex) {
                final String msg = "verifyUser service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Resumes the current SDK session without calling resetSession, so the stored user, keys,
        // nonce and callback carry over. Sensors and the low-light check start again for the
        // resumed capture.
        @Override
        public EVContinueAuthResponse continueAuth() throws RemoteException {
            EVContinueAuthResponse response = new EVContinueAuthResponse();
            try {

                final boolean started = mMidaTor.continueAuth();
                if (!started) {
                    final String msg = "continue service failed: already started";
                    Log.e(TAG, msg);
                    response.setErrorMessage(msg);
                }

                // Enable sensors for low lighting
                enableSensors();

                // Start low lighting checks
                startLowLightingCheck();

            } catch (Throwable ex) {
                final String msg = "continueAuth service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;
        }

        // Busy while a window add or removal is pending or while the SDK reports an active
        // session; the enroll, register and verify calls check this before starting.
        @Override
        public boolean isAuthenticatorBusy() {
            return mWindowBusy || mMidaTor.isAuthenticatorBusy();
        }

        // Asks the SDK only; unlike isUserRegistered it ignores the DB and the calling app, so
        // every client gets the same answer.
        @Override
        public EVIsUserEnrolledResponse isUserEnrolled(EVIsUserEnrolledRequest request) throws RemoteException {
            EVIsUserEnrolledResponse response = new EVIsUserEnrolledResponse();
            try {

                // Validate request
                EVRemoteValidator.validate(request);

                final boolean enrolled = mMidaTor.isUserEnrolled(request.getUserId());
                response.setEnrolled(enrolled);
            } catch (Throwable ex) {
                final String msg = "isUserEnrolled service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Lists every user the SDK holds, whichever app enrolled them.
        @Override
        public EVGetEnrolledUsersResponse getEnrolledUsers() throws RemoteException {
            EVGetEnrolledUsersResponse response = new EVGetEnrolledUsersResponse();
            try {

                final List<String> userIds = mMidaTor.getEnrolledUsers();
                response.setUserIds(userIds);
            } catch (Throwable ex) {
                final String msg = "getEnrolledUsers service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // A user counts as registered only when the calling app, by package and signature hash,
        // has a DB record for them and the SDK still holds their enrollment. For example, after
        // unregisterUser the record is gone, so this returns false while isUserEnrolled still
        // returns true.
        @Override
        public EVIsUserRegisteredResponse isUserRegistered(EVIsUserRegisteredRequest request) throws RemoteException {
            EVIsUserRegisteredResponse response = new EVIsUserRegisteredResponse();
            try {

                // Checking registration status is not valid when registration is disabled.
                if (disableRegistration) {
                    throw new UnsupportedOperationException("Registration functionality is disabled.");
                }

                // Validate request
                EVRemoteValidator.validate(request);

                // Reset current session
                resetSession();

                // resetSession above fills mAppId and mAppHash from the binder caller; it also
                // clears any session fields and stops the sensors.
                boolean registered = false;
                final int count = mDBHelper.count(mAppId, mAppHash, request.getUserId());
                if (count > 0) {
                    registered = mMidaTor.isUserEnrolled(request.getUserId());
                }
                response.setRegistered(registered);
            } catch (Throwable ex) {
                final String msg = "isUserRegistered service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Returns the intersection of the calling app's DB user ids and the SDK's enrolled users,
        // sorted by the TreeSet. Example: DB {b, a} with enrolled [a, c, b] gives [a, b]. An empty
        // DB set skips the SDK query and returns an empty list.
        @Override
        public EVGetRegisteredUsersResponse getRegisteredUsers() throws RemoteException {
            EVGetRegisteredUsersResponse response = new EVGetRegisteredUsersResponse();
            try {

                // Checking registration status is not valid when registration is disabled.
                if (disableRegistration) {
                    throw new UnsupportedOperationException("Registration functionality is disabled.");
                }

                // Reset current session
                resetSession();

                final TreeSet<String> userIds = new TreeSet<String>();
                final Set<String> registeredUserIds = mDBHelper.select(mAppId, mAppHash);
                if (registeredUserIds != null && !registeredUserIds.isEmpty()) {
                    final List<String> evUserIds = mMidaTor.getEnrolledUsers();
                    if (evUserIds != null && !evUserIds.isEmpty()) {
                        for (String userId : evUserIds) {
                            if (registeredUserIds.contains(userId)) {
                                userIds.add(userId);
                            }
                        }
                    }
                }
                response.setUserIds(new ArrayList<String>(userIds));
            } catch (Throwable ex) {
                final String msg = "getRegisteredUsers service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Reports camera permission as a one-element array. When the permission is missing, it
        // launches PermissionActivity and blocks this binder thread for up to 60000 ms on
        // blockObject until mResultReceiver stores the result and notifies. It then returns
        // whatever mPermissionInfo holds, or an UNKNOWN entry if that is still null.
        @Override
        public EVGetPermissionInfoResponse getPermissionInfo() throws RemoteException {
            EVGetPermissionInfoResponse response = new EVGetPermissionInfoResponse();

            try
            {
                Log.d(TAG,"Entering getPermissionInfo");
                ArrayList<EVPermissionInfo> alist = new ArrayList<EVPermissionInfo>();
                final boolean permCameraGranted= (ContextCompat.checkSelfPermission( getBaseContext(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

                if(permCameraGranted)
                {
                    mPermissionInfo= new EVPermissionInfo(Manifest.permission.CAMERA,EVPermissionInfo.Required.REQUIRED, EVPermissionInfo.Approval.GRANTED,"" );
                }
                else{
                    Intent intent = new Intent(MidaTorRemoteService.this, PermissionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(kKEY_RECEIVER, mResultReceiver);
                    startActivity(intent);
                    synchronized (blockObject)
                    {
                        // wait releases the lock while waiting; a result with any code other than
                        // RESULT_OK never notifies, so the call returns only after the timeout.
                        blockObject.wait(60000);
                    }
                    Log.d(TAG,"blockobject notified");
                }
                // Also covers a timeout; a value left by an earlier result or call is reused as it
                // stands.
                if(mPermissionInfo==null)
                    mPermissionInfo= new EVPermissionInfo(Manifest.permission.CAMERA,EVPermissionInfo.Required.REQUIRED, EVPermissionInfo.Approval.UNKNOWN,"" );
                alist.add(mPermissionInfo);
                EVPermissionInfo[] arr = new EVPermissionInfo[alist.size()];
                arr = alist.toArray(arr);
                response.setPermissionInfo(arr);
            } catch (Throwable ex) {
                final String msg = "getPermissionInfo service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }

            return response;
        }

        // Calls only the SDK's stop; window removal, camera release and sensor shutdown are left
        // to removeWindow.
        @Override
        public EVStopResponse stop() throws RemoteException {
            EVStopResponse response = new EVStopResponse();
            try {

                mMidaTor.stop();
            } catch (Throwable ex) {
                final String msg = "stop service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Marks the service busy when a view exists, so no session starts during teardown. It then
        // queues the view removal, shuts down the capture controller and unregisters the sensors.
        // The view leaves the screen later on the handler thread, which clears mWindowBusy and
        // sends windowRemoved.
        @Override
        public EVRemoveWindowResponse removeWindow() throws RemoteException {

            if(mView != null) {
                mWindowBusy = true;
            }

            EVRemoveWindowResponse response = new EVRemoveWindowResponse();
            try {

                shutdownCamera();
                releaseCamera();
                disableSensors();
            } catch (Throwable ex) {
                mWindowBusy = false;
                final String msg = "removeWindow service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }

            return response;
        }

        // Lets a client inject an event into the publisher, and only eventID reaches it. Unlike
        // the other calls, a failure surfaces to the client as a RemoteException. Subscribed codes
        // loop back through handleEvent to mCallback.
        @Override
        public void publishEvent(int eventID, String[] keys, String[] values) throws RemoteException {
            try {

                // Publish the event
                EVPublisherSubscriber.getInstance().publishEvent(eventID);

            } catch (Throwable ex) {
                final String msg = "publishEvent service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                throw new RemoteException(msg);
            }

        }

        // Removes the user's DB entries through the user-id-only delete when registration is
        // enabled, then removes the SDK enrollment; an exception in the DB step skips the SDK
        // step.
        @Override
        public EVRemoveUserResponse removeUser(EVRemoveUserRequest request) throws RemoteException {
            EVRemoveUserResponse response = new EVRemoveUserResponse();
            try {

                // Validate request
                EVRemoteValidator.validate(request);

                // Check if  system is ready
                checkSystem();

                // Remove from the DB
                if (!disableRegistration) {
                    mDBHelper.delete(request.getUserId());
                }

                // Remove from enrolled users
                mMidaTor.removeUser(request.getUserId());
            } catch (Throwable ex) {
                final String msg = "removeUser service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Uses the no-argument delete rather than the app-scoped overload, then removes every SDK
        // enrollment.
        @Override
        public EVRemoveAllUsersResponse removeAllUsers() throws RemoteException {
            EVRemoveAllUsersResponse response = new EVRemoveAllUsersResponse();
            try {
                // Check if  system is ready
                checkSystem();

                if (!disableRegistration) {
                    // Remove from the DB
                    mDBHelper.delete();
                }

                // Remove from enrolled users
                mMidaTor.removeAllUsers();
            } catch (Throwable ex) {
                final String msg = "removeAllUsers service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Drops the DB record keyed by the calling app's id, hash and the user id; the SDK
        // enrollment is kept.
        @Override
        public EVUnregisterUserResponse unregisterUser(EVUnregisterUserRequest request) throws RemoteException {
            EVUnregisterUserResponse response = new EVUnregisterUserResponse();
            try {

                // Check if disabled
                if (disableRegistration) {
                    throw new UnsupportedOperationException("Registration functionality is disabled.");
                }

                // Validate request
                EVRemoteValidator.validate(request);

                // Reset current session
                resetSession();

                mDBHelper.delete(mAppId, mAppHash, request.getUserId());
            } catch (Throwable ex) {
                final String msg = "unregisterUser service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Deletes the DB records keyed by the calling app's id and hash; the SDK enrollments are
        // kept.
        @Override
        public EVUnregisterAllUsersResponse unregisterAllUsers() throws RemoteException {
            EVUnregisterAllUsersResponse response = new EVUnregisterAllUsersResponse();
            try {

                // Check if disabled
                if (disableRegistration) {
                    throw new UnsupportedOperationException("Registration functionality is disabled.");
                }

                // Reset current session
                resetSession();

                mDBHelper.delete(mAppId, mAppHash);
            } catch (Throwable ex) {
                final String msg = "unregisterAllUsers service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // The SDK fills evErrors, and both the set and the boolean go back to the client; as a
        // HashSet, it holds each error at most once.
        @Override
        public EVCheckComplianceResponse checkCompliance(EVCheckComplianceRequest request) throws RemoteException {
            EVCheckComplianceResponse response = new EVCheckComplianceResponse();
            try {

                // Validate request
                EVRemoteValidator.validate(request);

                HashSet<EVError> evErrors = new HashSet<>();

                mMidaTor.setLicenseCertificate(request.getLicenseCertificate());
                final boolean compliant = mMidaTor.checkCompliance(request.getUserId(), evErrors);
                response.setCompliant(compliant);
                response.setEVErrors(evErrors);
            } catch (Throwable ex) {
                final String msg = "checkCompliance service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Reads one named setting through the static EVSettings.
        @Override
        public EVGetSettingResponse getSetting(EVGetSettingRequest request) throws RemoteException {
            EVGetSettingResponse response = new EVGetSettingResponse();
            try {

                checkSystem();

                final String value = EVSettings.getString(request.getName());
                response.setValue(value);
            } catch (Throwable ex) {
                final String msg = "getSetting service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        // Writes through the static EVSettings, so the value is shared by every client of this
        // service.
        @Override
        public EVSetSettingResponse setSetting(EVSetSettingRequest request) throws RemoteException {
            EVSetSettingResponse response = new EVSetSettingResponse();
            try {

                checkSystem();

                EVSettings.setString(request.getName(), request.getValue());
            } catch (Throwable ex) {
                final String msg = "setSetting service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

        @Override
        public EVGetSettingsResponse getSettings() throws RemoteException {
            EVGetSettingsResponse response = new EVGetSettingsResponse();
            try {

                checkSystem();

                final Map<String, String> settings = EVSettings.getSettings();
                response.setSettings(settings);
            } catch (Throwable ex) {
                final String msg = "getSettings service failed: error=" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
                Log.e(TAG, msg, ex);
                response.setErrorMessage(msg);
            }
            return response;

        }

    };



    /**** Event Methods ****/

    private static final float NS2S = 1.0f / 1000000000.0f;

    /**
     * Lists the only event codes the publisher delivers to handleEvent. Of these, 33, 165 and 169
     * get extra handling there, and 198 is the code that startLowLightingCheck publishes.
     */
    @Override
    public List<Integer> getSubscriptions() {
        // Subscribe for public events only
        final List<Integer> publicEventCodes = new ArrayList<>();
        publicEventCodes.add(34);
        publicEventCodes.add(33);
        publicEventCodes.add(160);
        publicEventCodes.add(161);
        publicEventCodes.add(162);
        publicEventCodes.add(163);
        publicEventCodes.add(164);
        publicEventCodes.add(165);
        publicEventCodes.add(166);
        publicEventCodes.add(167);
        publicEventCodes.add(168);
        publicEventCodes.add(169);
        publicEventCodes.add(198);
        return publicEventCodes;
    }

    /**
     * @param eventCode  the event code.
     * @param params     the event parameters depending on event code.
     */
    @Override
    public void handleEvent(int eventCode, Map<String, String> params) {
        // Without a client callback, events are dropped, completions included, so no DB record is
        // written for a session whose callback is null.
        if (mCallback == null) {
            Log.d(TAG, "handleEvent IGNORED, no listener.");
            return;
        }

        // Attach the preview geometry of the capture view to the event.
        if (eventCode == 33 && mView != null) {
            // params is modified in place, so the publisher must pass a mutable map; the client
            // receives these entries alongside the event's own.
            params.put("preview_w", String.valueOf(mView.getPreviewW()));
            params.put("preview_h", String.valueOf(mView.getPreviewH()));
            params.put("preview_scale_x", String.valueOf(mView.getPreviewScaleX()));
            params.put("preview_scale_y", String.valueOf(mView.getPreviewScaleY()));
            params.put("preview_translate_x", String.valueOf(mView.getPreviewTranslateX()));
            params.put("preview_translate_y", String.valueOf(mView.getPreviewTranslateY()));
            params.put("post_preview_scale_x", String.valueOf(mView.getPostPreviewScaleX()));
            params.put("post_preview_scale_y", String.valueOf(mView.getPostPreviewScaleY()));
            params.put("post_preview_translate_x", String.valueOf(mView.getPostPreviewTranslateX()));
            params.put("post_preview_translate_y", String.valueOf(mView.getPostPreviewTranslateY()));
        }
        // Forward event
        forwardEvent(eventCode, params);

        // Every subscribed event is forwarded before completion handling, so the client sees the
        // raw event before the completion callback for 165 or 169.
        switch (eventCode) {
            // For 165, createEnrollCompletion builds the completion and it is delivered; sensors
            // stop whether or not delivery succeeds.
            case 165:
                try {
                    final EVEnrollCompletionRequest response = createEnrollCompletion(params);
                    mCallback.enrollmentCompleted(response);
                } catch (Throwable ex) {
                    Log.e(TAG, "Enroll mCallback failed: mAppId=" + mAppId + "; mUserId=" + mUserId, ex);
                }
                disableSensors();
                break;
            case 169:
                if (mCallback == null) {
                    Log.w(TAG, "Ignore verification completed event because mCallback is empty.");
                    return;
                }
                // An abort with reason app_background returns before any completion is delivered,
                // leaving the session fields and sensors as they are.
                final int abortReasonCode = (Integer) EVEvents.getParameter("abort_reason", params, Integer.class);
                if (EVEnums.abort_reason.valueByCode(abortReasonCode) == EVEnums.abort_reason.app_background) {
                    // Keep the sensors running when the app only went to the background.
                    return;
                }
                try {
                    // A null mIsRegister, as left by resetSession, falls through to the
                    // verification branch.
                    if (Boolean.TRUE.equals(mIsRegister)) {
                        final EVRegisterCompletionRequest response = createRegisterCompletion(params);
                        mCallback.registrationCompleted(response);
                    } else {
                        final EVVerifyCompletionRequest response = createVerifyCompletion(params);
                        mCallback.verificationCompleted(response);
                    }
                } catch (Throwable ex) {
                    Log.e(TAG, "Verify mCallback failed: mAppId=" + mAppId + "; mUserId=" + mUserId, ex);
                }
                disableSensors();
                break;
        }
    }

    /**
     * Copies the result and abort codes and the user key into the completion. On success with
     * registration enabled, it creates a 2048-bit RSA pair and stores the private key and user
     * key, encrypted with mMidaTorKey, under the caller's app id, hash and user id. It then
     * returns the public key. Any failure downgrades the result to the error code, while the user
     * key stays set.
     */
    private EVEnrollCompletionRequest createEnrollCompletion(Map<String, String> params) throws Exception {
        final EVEnrollCompletionRequest request = new EVEnrollCompletionRequest();
        try {

            final int enrollResultCode = (Integer) EVEvents.getParameter("result", params, Integer.class);
            final int abortReasonCode = (Integer) EVEvents.getParameter("abort_reason", params, Integer.class);
            request.setEnrollmentResultCode(enrollResultCode);
            request.setAbortResultCode(abortReasonCode);

            request.setUserKey(mUserKey);

            // Without registration no key pair is made; the client gets only the user key, which
            // in that mode equals the SDK key.
            if (!disableRegistration && EVEnums.enroll_success(request.getEnrollmentResult())) {
                // Create an RSA key pair for the client application.
                final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(2048);
                final KeyPair keyPair = kpg.genKeyPair();

                final PrivateKey privateKey = keyPair.getPrivate();
                final byte[] encodedPrivateKey = privateKey.getEncoded();

                final PublicKey publicKey = keyPair.getPublic();
                final byte[] encodedPublicKey = publicKey.getEncoded();

                // Both are encrypted with mMidaTorKey, the key the SDK received at enrollment;
                // createVerifyCompletion later decrypts them with the key the SDK releases on a
                // successful verification.
                final byte[] encryptedPrivateKey = EVRemoteServiceHelper.encryptKey(encodedPrivateKey, mMidaTorKey);
                final byte[] encryptedUserKey = EVRemoteServiceHelper.encryptKey(mUserKey, mMidaTorKey);
                // Keyed by the caller app id, hash and user id that resetSession and enrollUser
                // set when the session began.
                mDBHelper.insert(new EVRemoteDBHelper.DBRecord(mAppId, mAppHash, mUserId, encryptedPrivateKey, encryptedUserKey));

                // The public key is returned to the caller; the private key stays encrypted in the DB.
                request.setPublicKey(encodedPublicKey);
            }

        } catch (Throwable ex) {
            Log.e(TAG, "Enrollment failed.", ex);
            request.setEnrollmentResultCode(EVEnums.enroll_result.error.getCode());
        }
        return request;
    }

    /**
     * Builds the registration completion. Only a successful verification continues; failures
     * return early with the SDK's codes, and an empty released key turns the result into
     * key_gen_failed. It then generates a 2048-bit RSA pair, stores the private key and mUserKey
     * encrypted with the released key, and returns the user key and public key. Thrown errors set
     * the result to error.
     */
    private EVRegisterCompletionRequest createRegisterCompletion(Map<String, String> params) throws Exception {
        final EVRegisterCompletionRequest request = new EVRegisterCompletionRequest();
        try {
            // A registration completion cannot be stored without the DB; the throw is caught below
            // and reported as error.
            if (disableRegistration) {
                throw new UnsupportedOperationException("Registration functionality is disabled.");
            }

            final int verifyResultCode = (Integer) EVEvents.getParameter("result", params, Integer.class);
            final int abortReasonCode = (Integer) EVEvents.getParameter("abort_reason", params, Integer.class);
            request.setVerificationResultCode(verifyResultCode);
            request.setAbortResultCode(abortReasonCode);

            // A failed or aborted verification returns its codes with no user key, no public key
            // and no DB change.
            if (!EVEnums.verify_success(request.getVerificationResult())) {
                return request;
            }

            // Verify succeeded.
            // MidaTor Encryption Key
            final byte[] midaTorKey = (byte[]) EVEvents.getParameter("user_key", params, byte[].class);
            // The key released by the verification becomes the encryption key, so later
            // verifications of the same user can decrypt this record.
            if (midaTorKey == null || midaTorKey.length == 0) {
                Log.e(TAG, "Verification returned empty MidaTor Key at registration.");
                request.setVerificationResultCode(EVEnums.verify_result.key_gen_failed.getCode());
                return request;
            }

            // Create an RSA key pair for the client application.
            final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            final KeyPair keyPair = kpg.genKeyPair();

            // Get private key's encoded bytes
            final PrivateKey privateKey = keyPair.getPrivate();
            final byte[] encodedPrivateKey = privateKey.getEncoded();

            // Get public key's encoded bytes
            final PublicKey publicKey = keyPair.getPublic();
            final byte[] encodedPublicKey = publicKey.getEncoded();

            // Save into the DB
            final byte[] encryptedPrivateKey = EVRemoteServiceHelper.encryptKey(encodedPrivateKey, midaTorKey);
            final byte[] encryptedUserKey = EVRemoteServiceHelper.encryptKey(mUserKey, midaTorKey);
            // registerUser deleted any earlier record for this app and user, so this insert holds
            // the new keys.
            mDBHelper.insert(new EVRemoteDBHelper.DBRecord(mAppId, mAppHash, mUserId, encryptedPrivateKey, encryptedUserKey));

            // Set User key to return it to the client application.
            request.setUserKey(mUserKey);

            // Return the public key to the caller.
            request.setPublicKey(encodedPublicKey);

        } catch (Throwable ex) {
            Log.e(TAG, "Registration failed.", ex);
            request.setVerificationResultCode(EVEnums.verify_result.error.getCode());
        }
        return request;
    }

    /**
     * Builds the verification completion in one of two modes. Without registration, a successful
     * result simply returns the SDK's released key as the user key. With registration, it requires
     * the caller's DB record and decrypts the stored user key and RSA private key with the
     * released key. It then signs mNonce with SHA1withRSA, so the client can check the signature
     * against the public key it got at enrollment or registration.
     */
    private EVVerifyCompletionRequest createVerifyCompletion(Map<String, String> params) {
        final EVVerifyCompletionRequest request = new EVVerifyCompletionRequest();
        try {

            final int verifyResultCode = (Integer) EVEvents.getParameter("result", params, Integer.class);
            final int abortReasonCode = (Integer) EVEvents.getParameter("abort_reason", params, Integer.class);
            request.setVerificationResultCode(verifyResultCode);
            request.setAbortResultCode(abortReasonCode);

            if (disableRegistration) {
                if (EVEnums.verify_success(request.getVerificationResult())) {
                    // MidaTor Key is used as Enroll Key in non-registration mode.
                    final byte[] midaTorKey = (byte[]) EVEvents.getParameter("user_key", params, byte[].class);
                    // An empty released key turns a success into key_gen_failed.
                    if (midaTorKey == null || midaTorKey.length == 0) {
                        Log.e(TAG, "Verification returned empty MidaTor Key at registration.");
                        request.setVerificationResultCode(EVEnums.verify_result.key_gen_failed.getCode());
                        return request;
                    }

                    // User key is used as MidaTor Key in non-registration mode.
                    request.setUserKey(midaTorKey);
                }
                return request;
            }

            // In registration mode a failed verification returns only its codes.
            if (!EVEnums.verify_success(request.getVerificationResult())) {
                return request;
            }

            // Check if user registered
            final EVRemoteDBHelper.DBRecord dbRecord = mDBHelper.select(mAppId, mAppHash, mUserId);
            // A user the SDK verified but who has no record for this calling app gets
            // no_enrollments instead of a key.
            if (dbRecord == null) {
                Log.w(TAG, "Verification failed because of missing registration: mUserId=" + mUserId + "; mAppId=" + mAppId);
                request.setVerificationResultCode(EVEnums.verify_result.no_enrollments.getCode());
                return request;
            }

            // Verify succeeded.
            // MidaTor Encryption Key
            final byte[] midaTorKey = (byte[]) EVEvents.getParameter("user_key", params, byte[].class);
            if (midaTorKey == null || midaTorKey.length == 0) {
                Log.e(TAG, "Verification returned empty MidaTor Key at registration.");
                request.setVerificationResultCode(EVEnums.verify_result.key_gen_failed.getCode());
                return request;
            }

            // Decrypt and set User key to return it to the client application.
            final byte[] encryptedUserKey = dbRecord.getUserKey();
            // Decryption works only if the released key equals the key that encrypted the record;
            // any failure throws and becomes the error result.
            final byte[] userKey = EVRemoteServiceHelper.decryptKey(encryptedUserKey, midaTorKey);
            request.setUserKey(userKey);

            // Decrypt and create RSA private key.
            final byte[] encryptedPrivateKey = dbRecord.getAppKey();
            final byte[] encodedPrivateKey = EVRemoteServiceHelper.decryptKey(encryptedPrivateKey, midaTorKey);
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // getEncoded on an RSA private key gives PKCS#8 bytes, so the same spec rebuilds the
            // key.
            final KeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
            final PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

            // Sign the nonce
            final Signature instance = Signature.getInstance("SHA1withRSA");
            instance.initSign(privateKey);
            // mNonce comes from verifyUser and is signed exactly as given.
            instance.update(mNonce);
            final byte[] signedNonce = instance.sign();
            request.setSignedNonce(signedNonce);

        } catch (Throwable ex) {
            Log.e(TAG, "Verification failed.", ex);
            request.setVerificationResultCode(EVEnums.verify_result.error.getCode());
        }
        return request;
    }


    /**
     * Utility methods *
     */
    private ResultReceiver mResultReceiver = new ResultReceiver(null) {
        // The receiver was created with a null Handler, so this runs directly on the thread that
        // delivers the result rather than on the main thread. That lets it notify a
        // getPermissionInfo call waiting on a binder thread. Results other than RESULT_OK are
        // ignored and wake nobody.
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {


            if (resultCode != RESULT_OK)
                return;

            mPermissionCamera = resultData.getBoolean(kKEY_PERMISSION_CAMERA, false);
            mPermissionStorage = resultData.getBoolean(kKEY_PERMISSION_STORAGE, false);
            mPermissionInfo = resultData.getParcelable(kKEY_PERMISSION_INFO);
            System.out.println("mPermissionInfo = " + mPermissionInfo);
            synchronized (blockObject)
            {
                Log.d(TAG,"notifing blockObject");
                blockObject.notifyAll();
            }
        }
    };

    /**
     * Monitor shared by getPermissionInfo's timed wait and the receiver's notifyAll.
     */
    private final Object blockObject= new Object();
    /**
     * Last permission entry, set by the receiver, or by getPermissionInfo when camera permission
     * is already granted.
     */
    private EVPermissionInfo mPermissionInfo;

    /**
     * Clears the per-session fields and stops the sensors. With registration enabled, it then
     * identifies the binder caller: the first package of its UID becomes mAppId, and a digest of
     * its first signing certificate becomes mAppHash. It must run inside a binder call so that
     * getCallingUid names the client. mAppHash is not cleared, so without registration it keeps
     * any earlier value.
     */
    private void resetSession() throws Exception {
        // Reset session
        mAppId = null;
        mUserId = null;
        mUserKey = null;
        mMidaTorKey = null;
        mNonce = null;
        mIsRegister = null;

        // Disable sensors in case verification/enrollment is started and not completed
        disableSensors();

        // In case registration disabled
        if (disableRegistration) {
            return;
        }

        // Set application Id
        final Context context = getBaseContext();
        final PackageManager packageManager = context.getPackageManager();
        final int caller = Binder.getCallingUid();
        // Rejects UID 0 as a missing client.
        if (caller == 0) {
            throw new IllegalArgumentException("Client UID is missing.");
        }

        final String[] packages = packageManager.getPackagesForUid(caller);
        if (packages == null || packages.length == 0) {
            throw new IllegalArgumentException("Client package is missing.");
        }

        // When several packages share a UID, all of them map to the first name listed.
        mAppId = packages[0];

        // Set app signature hash
        final PackageInfo packageInfo = packageManager.getPackageInfo(mAppId, PackageManager.GET_SIGNATURES);
        final android.content.pm.Signature[] signatures = packageInfo.signatures;
        if (signatures == null || signatures.length == 0) {
            throw new IllegalArgumentException("Client signature is missing.");
        }

        // Its text form must stay stable, since DB records are looked up by it together with
        // mAppId.
        mAppHash = EVServiceHelper.data2string(EVRemoteServiceHelper.digest(signatures[0].toByteArray()));
    }

    /**
     * Has an empty body, so the calls to it from getVersion, enrollUser and the other methods
     * never fail here.
     */
    private void checkSystem() throws Exception {
    }

    /**
     * Flattens params into parallel key and value arrays in the map's iteration order, so keys[i]
     * pairs with values[i]. For example, {result=1, abort_reason=0} becomes keys [result,
     * abort_reason] and values [1, 0] when iterated in that order. A failing client call, such as
     * a dead binder, is logged and not rethrown.
     */
    private void forwardEvent(int eventCode, Map<String, String> params) {
        if (mCallback == null) {
            return;
        }

        final String[] keys = new String[params.size()];
        final String[] values = new String[params.size()];

        int index = 0;
        for (Map.Entry<String, String> mapEntry : params.entrySet()) {
            keys[index] = mapEntry.getKey();
            values[index] = mapEntry.getValue();
            index++;
        }

        try {
            mCallback.handleEvent(eventCode, keys, values);
        } catch (Throwable ex) {
            Log.e(TAG, "Failed to handle event.", ex);
        }
    }

    /**
     * Local listener for MidaTor
     */
    private class EVListener implements MidaTorLocalListener
    {
        /**
         * Both callbacks do nothing; completions reach clients through the published events that
         * handleEvent handles.
         */
        @Override
        public void enrollmentCompleted(boolean success, byte[] bytes, EVError error)
        {
        }

        @Override
        public void verificationCompleted(boolean success, byte[] bytes, EVError error)
        {
        }
    }



    /**
     * Camera error callback registered in getCamera. It signals the active enrollment or
     * verification as aborted with EVUserAbortedError, then stops the SDK with the
     * camera-exception reason.
     */
    public void onError(int error, android.hardware.Camera camera) {
        Log.d(TAG, "in on error. error code = " + error);
        if(mMidaTor.isEnrollment()) {
            Log.d(TAG, "signalling enrollment");
            mMidaTor.signalEnrollment(false, EVError.EVUserAbortedError);  // cleanup before we exit
        }
        else {
            Log.d(TAG, "signalling verification");
            mMidaTor.signalVerification(false, EVError.EVUserAbortedError, null);  // cleanup before we exit
        }
        mMidaTor.stop(EVEnums.abort_reason.abort_camera_exception);
    }


    private final float deltaRotationVector[] = new float[4];
    private float quaternionTimestamp = 0;
    private final double EPSILON=0.1;

    /**
     * Registers this service for the light and rotation-vector sensors. mCurrentLux is reset to -1
     * so the low-light check waits for a fresh reading, and quaternionTimestamp is reset to 0 so
     * the first rotation event only records its time. Any failure is logged and ignored.
     */
    private void enableSensors()
    {
        try
        {
            // Enable Light Sensor
            mCurrentLux = -1;
            SensorManager sensorManager = (SensorManager) getBaseContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

            // Enable rotation vector sensor
            Sensor rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
            quaternionTimestamp = 0;
        }
        catch (Throwable ex)
        {
            Log.w(TAG, "Failed to enable sensors.", ex);
        }
    }

    /**
     * Unregisters this listener from all its sensors at once; resetSession, removeWindow and both
     * completion paths call it.
     */
    private void disableSensors()
    {
        try
        {
            SensorManager sensorManager = (SensorManager) getBaseContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        }
        catch (Throwable ex)
        {
            Log.w(TAG, "Failed to disable sensors.", ex);
        }
    }

    /**
     * Light events update mCurrentLux. A rotation-vector event is converted to a quaternion, w
     * first as SensorManager returns it, and passed to EVCamera. The first event after
     * enableSensors is the exception: it only stores its timestamp.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        try
        {
            // An event without values is ignored.
            if (sensorEvent.values.length == 0)
            {
                return;
            }

            switch (sensorEvent.sensor.getType())
            {
                case Sensor.TYPE_LIGHT:

                    // values[0] of a light event is the ambient level in lux.
                    mCurrentLux = sensorEvent.values[0];
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    if (quaternionTimestamp != 0)
                    {
                        float[] vRotation = new float[4];
                        SensorManager.getQuaternionFromVector(vRotation, sensorEvent.values);


                        if (mMidaTor != null) {
                            // Quaternions are passed on only once an SDK object exists, although
                            // the call goes to the static EVCamera.
                            EVCamera.updateQuaternion(vRotation);
                        }
                    }
                    // Stored after every rotation event, so only the first event after
                    // enableSensors is skipped.
                    quaternionTimestamp = sensorEvent.timestamp;
                    break;
            }
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "System error.", ex);
        }
    }




    /**
     * Accuracy changes need no handling.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Reads the threshold and, if it is positive, schedules one check through runCodeOnUIThread
     * with argument 1000. The check compares the latest lux with the threshold and publishes 198
     * when lux is at or below it; with no reading yet it does nothing. Example: threshold 10 with
     * lux 5 publishes, while lux 12 only logs.
     */
    private void startLowLightingCheck()
    {
        _signalLightingLowThreshold = EVSettings.getFloat(EVSettings.lighting_low_closer_threshold);
        if (_signalLightingLowThreshold <= 0)
        {
            Log.d(TAG, "Signal low lighting is disabled.");
            return;
        }

        try
        {
            mMidaTor.runCodeOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (mCurrentLux < 0)
                        {
                            Log.d(TAG, "Cannot signal low lighting because LUX is empty.");
                            return;
                        }

                        if (mCurrentLux <= _signalLightingLowThreshold)
                        {
                            Log.d(TAG, "Signaling low lighting: mCurrentLux=" + mCurrentLux + "; lightingLowThreshold=" + _signalLightingLowThreshold);
                            // Published through the shared publisher, so the event returns to
                            // handleEvent, where 198 is subscribed, and goes on to the client.
                            EVPublisherSubscriber.getInstance().publishEvent(198);

                        }
                        else
                        {
                            Log.d(TAG, "Lighting is OK: mCurrentLux=" + mCurrentLux + "; lightingLowThreshold=" + _signalLightingLowThreshold);
                        }
                    }
                    catch (Throwable ex)
                    {
                        Log.e(TAG, "System error.", ex);
                    }
                }
            }, 1000);
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "System error.", ex);
        }
    }

}
