package com.midator;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.midator.core.EVAuthenticator;
import com.midator.core.EVPublisherSubscriber;
import com.midator.core.EVSettings;
import com.midator.evserviceinterface.constants.EVEnums;
import com.midator.evserviceinterface.constants.EVError;
import com.midator.evserviceinterface.constants.EVEvents;
import com.midator.exceptions.InvalidUsernameException;
import com.midator.exceptions.UnknownUsernameException;
import com.midator.listeners.MidaTorAbstractListener;
import com.midator.listeners.MidaTorCaptureListener;
import com.midator.listeners.MidaTorListener;
import com.midator.listeners.MidaTorLocalListener;
import com.midator.listeners.MidaTorServiceListener;
import com.midator.utility.EVUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facade over EVAuthenticator that picks enrollment or verification and turns bus events 4, 165,
 * 169, 170 and 171 into calls on whichever listener type was passed in.
 */
public class MidaTor implements EVPublisherSubscriber.EVSubscriber {

    /**
     * Set by every constructor and cleared by finalize, so a later instance replaces an earlier
     * one and a collected old instance can clear it.
     */
    public static MidaTor currentMidaTor = null; // holds current EV object (if any)
    public static final String TAG = MidaTor.class.getSimpleName();

    protected EVAuthenticator _evAuthenticator;

    protected String _user_name;
    protected byte[] _user_key;
    protected String _license_certificate;
    protected boolean _isEnrollment = false;
    private EVMode _mode;
    private boolean abortActivity = false;
    private MidaTorAbstractListener _listener;




    /**
     * Constructor for MidaTor, you create a new EVAuthenticator object (passing the current Activity context, your licenseCertificate and an object for capturing the results of your work.
     *
     * @param context           The calling Activity's context.
     * @param listener          The Simple Listener for capturing the authentication result.
     * @param licenseCertificate The license certificate string.
     */
    public MidaTor(ContextWrapper context, MidaTorListener listener, String licenseCertificate) throws IOException {
        this(context, listener, new MidaTorProperties(licenseCertificate));
    }

    /**
     * Constructor for MidaTor, you create a new EVAuthenticator object (passing the current Activity context, your licenseCertificate and an object for capturing the results of your work.
     *
     * @param context           The calling Activity's context.
     * @param listener          The Service Listener for capturing the authentication result.
     * @param licenseCertificate The license certificate string.
     * @param serviceURL        The URL of the Eye Verify Service which will be used for enrollment and verification.
     */
    public MidaTor(ContextWrapper context, MidaTorServiceListener listener, String licenseCertificate, String serviceURL) throws IOException {
        this(context, listener, new MidaTorProperties(licenseCertificate, serviceURL));
    }

    /**
     * Constructor for MidaTor, you create a new EVAuthenticator object (passing the current Activity context, your licenseCertificate and an object for capturing the results of your work.
     *
     * @param context           The calling Activity's context.
     * @param listener          The Local Listener for capturing the authentication result.
     * @param licenseCertificate The license certificate string.
     */
    public MidaTor(ContextWrapper context, MidaTorLocalListener listener, String licenseCertificate) throws IOException {
        this(context, listener, new MidaTorProperties(licenseCertificate, null));
    }

    /**
     * Constructor for MidaTor, you create a new EVAuthenticator object (passing the current Activity context, your licenseCertificate and an object for capturing the results of your work.
     *
     * @param context           The calling Activity's context.
     * @param listener          The Listener for capturing the authentication result.
     * @param properties The MidaTor properties
     */
    public MidaTor(ContextWrapper context, MidaTorAbstractListener listener, MidaTorProperties properties) throws IOException {
        // Published before the authenticator exists, so anything reading currentMidaTor during
        // construction sees an instance whose _evAuthenticator is still null.
        currentMidaTor = this;
        _listener = listener;
        _properties = properties;
        launching_context = context;

        Log.d(TAG, "Starting MidaTor SDK: deviceManufacturer=" + Build.MANUFACTURER +
                "; deviceModel=" + Build.MODEL + "; activity=" + context.getClass());

        String deviceId = Settings.Secure.getString(launching_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        launching_context.getFilesDir().getAbsolutePath();

        String strDeviceModel = android.os.Build.MODEL;

        // Only this model with this firmware prefix gets the display string appended, e.g. model
        // "ZTE T920" with a GEN_REDU_Blade build becomes "ZTE T920." plus Build.DISPLAY.
        if (strDeviceModel.equals("ZTE T920") && Build.DISPLAY.startsWith("GEN_REDU_Blade")) {
            strDeviceModel += "." + Build.DISPLAY;
        }

        // Null certificate or service URL becomes "" so every setting pair holds a non-null value.
        String settings_list[][] = {
                {EVSettings.DEVICE_MANUFACTURER, android.os.Build.MANUFACTURER},
                {EVSettings.DEVICE_MODEL, strDeviceModel},
                {EVSettings.DEVICE_IDENTIFIER, deviceId},
                {EVSettings.OS_VERSION, "Android " + Build.VERSION.RELEASE},
                {EVSettings.LICENSE_CERTIFICATE, properties.getLicenseCertificate() != null ? properties.getLicenseCertificate() : ""},
                {EVSettings.SERVICE_URL, properties.getServiceUrl() != null ? properties.getServiceUrl() : ""}
        };

        Log.d(TAG, "EV dataDirectory =" + getDataDirectory());
        _evAuthenticator = new EVAuthenticator(launching_context, settings_list, getDataDirectory(), launching_context.getResources().getAssets());
        // Registering last means events are only received once the authenticator is built; until
        // removeSubscriber runs, the bus can keep this instance reachable.
        EVPublisherSubscriber.getInstance().addSubscriber(this);
    }

    public String getDataDirectory() {
        return launching_context.getFilesDir().getAbsolutePath();
    }

    public EVAuthenticator getAuthenticator() {
        return _evAuthenticator;
    }


    /**
     * MidaTor object destructor
     */
    @Override
    protected void finalize() {
        // Unsubscribes and clears the static handle, even if currentMidaTor already points to a
        // newer instance.
        EVPublisherSubscriber.getInstance().removeSubscriber(this);
        currentMidaTor = null;
    }

    /**
     * Stop MidaTor activity
     */
    public void stop() {
        stop(EVEnums.abort_reason.app_background);
    }

    public void stop(EVEnums.abort_reason abortReason) {
        _evAuthenticator.stop(abortReason);
        if (isEnrollment()) {
        }
    }

    /**
     * Checks if it is enrollment or not. If it is not (the default), then it means that verification is in progress
     *
     * @return true if enrollment is in progress.
     */
    public boolean isEnrollment() {
        return _isEnrollment;
    }

    /*
     * Start the authentication process.
     */
    public boolean startAuth() {
        // Depends on a prior enrollUser or verifyUser: _user_name is null before that and
        // toLowerCase would throw.
        if (isEnrollment())
            return _evAuthenticator.startEnrollment(_user_name.toLowerCase(), _user_key);
        else
            return _evAuthenticator.startVerification(_user_name.toLowerCase());
    }

    /**
     * Continues the authentication after it has been paused
     */
    public boolean continueAuth() {
        return _evAuthenticator.continueAuth();
    }

    /**
     * Starts the enrollment process for the provided user name
     *
     * @param userName The user name
     */
    public void enrollUser(String userName) throws InvalidUsernameException {
        // No key is passed, so service and local listeners get a generated key, while the simple
        // listener enrolls with a null key.
        enrollUser(userName.toLowerCase(), null);
    }

    private MidaTorProperties _properties;

    private Activity _currentActivity;
    private ContextWrapper launching_context;

    /**
     * Enrolls the user with the given user name and key
     *
     * @param userName The user name to enroll
     * @param userKey  The userKey that has been generated in advance for this user.
     * @return whether enrollment successfully started
     */
    public boolean enrollUser(String userName, byte[] userKey) throws InvalidUsernameException {
        // Clears any earlier app-abort flag set by event 4 so a new run starts fresh.
        abortActivity = false;

        // Only service and local listeners receive the key back on success, so only for them is a
        // missing or empty key generated.
        if (_listener instanceof MidaTorServiceListener || _listener instanceof MidaTorLocalListener) {
            if (userKey == null || userKey.length == 0) {
                Log.d(TAG, "Generating user key: username=" + userName.toLowerCase());
                userKey = _evAuthenticator.generateUserKey();
            }
        }

        _isEnrollment = true;
        _user_key = userKey;
        // setUsername trims and lowercases; an all-space name becomes "" and fails the check
        // below.
        userName = setUsername(userName.toLowerCase());


        if (userName == null || userName.trim().length() == 0 || !_evAuthenticator.isUsernameValid(userName.toLowerCase()))
            throw new InvalidUsernameException("Invalid username: " + userName.toLowerCase());

        setMode(EVMode.ENROLL);
        // With web settings enabled and the device restricted, the compliance check runs
        // asynchronously and startAuth still runs now; a failure then aborts through event 165.
        if (!_properties.isDisableWebSettings()) {
            // We need to check for updated Web settings (if it's needed).
            boolean isRestricted = EVSettings.getBoolean(EVSettings.restricted_mode);
            if (isRestricted) {
                Log.d(TAG, "Device is restricted. Trying web settings update...");
                new ComplianceAsyncTask().execute((Void[]) null);
            } else {
                List<String> complianceIssues = EVUtility.getComplianceIssues(launching_context);
                if (complianceIssues.size() > 0) {
                    // Reports the abort through event 165 to the listener before returning false.
                    this.complianceAbort();
                    return false;
                }
            }
        } else {
            List<String> complianceIssues = EVUtility.getComplianceIssues(launching_context);
            if (complianceIssues.size() > 0) {
                this.complianceAbort();
                return false;
            }
        }

        return this.startAuth();
    }

    /**
     * Starts the verification process for the provided user name.
     *
     * @param userName The user name to verify
     * @return whether verification successfully started
     */
    public boolean verifyUser(String userName) throws UnknownUsernameException, InvalidUsernameException {
        abortActivity = false;

        _isEnrollment = false;
        _user_key = null;
        // State is changed before validation, so a rejected name still replaces the stored user
        // and clears the key.
        userName = setUsername(userName.toLowerCase());

        if (userName == null || userName.trim().length() == 0 || !_evAuthenticator.isUsernameValid(userName.toLowerCase()))
            throw new InvalidUsernameException("Invalid username: " + userName.toLowerCase());

        // Verification needs an existing enrollment for the lowercased, trimmed name.
        if (!_evAuthenticator.isUserEnrolled(userName.toLowerCase()))
            throw new UnknownUsernameException("Unknown username: " + userName.toLowerCase() + ". Please enroll before you verify.");

        setMode(EVMode.VERIFY);

        return this.startAuth();
    }

    /**
     * Removes an enrollment key for the specified user
     *
     * @param userId - the user to remove
     */
    public void removeUser(String userId) {
        Log.d(TAG, "Removing MidaTor enrollment: userId=" + userId);
        _evAuthenticator.deleteEnrollments(userId.toLowerCase());
    }

    /**
     * Removes all enrollment keys for all users
     */
    public void removeAllUsers() {
        Log.d(TAG, "Removing MidaTor enrollment for all users.");
        // Each name is lowercased again before deletion.
        List<String> enrolledUsers = Arrays.asList(_evAuthenticator.getEnrolledUsers());
        for (String user : enrolledUsers)
            removeUser(user.toLowerCase());
    }

    /**
     * Checks if the app has an enrollment template with MidaTor for this user (on this device)
     *
     * @param username the user name
     * @return whether exists
     */
    public boolean isUserEnrolled(String username) {
        // Unlike enroll and verify, null or empty returns false instead of throwing.
        return username != null && username.length() != 0 && _evAuthenticator.isUserEnrolled(username.trim().toLowerCase());
    }

    /**
     * @return list of MidaTor enrolled users
     */
    public List<String> getEnrolledUsers() {
        return Arrays.asList(_evAuthenticator.getEnrolledUsers());
    }

    /**
     * Calling activity can check to see if MidaTor image processing is active to avoid multiple calls to startAuth()/continueAuth()
     * @return true if authentication (enrollment or verification) is currently in progress, false otherwise
     */

    public boolean isAuthenticatorBusy () {
        return _evAuthenticator.isAuthenticationBusy();
    }

    private class ComplianceAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... param) {
            // Network update runs off the UI thread; a failed update is treated as a restricted
            // device and aborts.
            boolean isRestricted = !EVAuthenticator.updateWebSettings();
            if (isRestricted) {
                complianceAbort();
            } else {
                List<String> complianceIssues = EVUtility.getComplianceIssues(launching_context);
                if (complianceIssues.size() > 0) {
                    complianceAbort();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Publishes the same event 165 that finished enrollment would send, as an abort with reason
     * unsupported_device, so it comes back through handleEvent to the listener.
     */
    private void complianceAbort() {
        Log.d(MidaTor.TAG, "Aborting MidaTor because device is not compliant: deviceManufacturer=" + Build.MANUFACTURER +
                "; deviceModel=" + Build.MODEL);

        Map<String, String> params = new HashMap<>();

        params.put("result", String.valueOf(EVEnums.enroll_result.aborted.getCode()));
        params.put("abort_reason", String.valueOf(EVEnums.abort_reason.unsupported_device.getCode()));
        // 165: enrollment completed
        EVPublisherSubscriber.getInstance().publishEvent(165, params);
    }

    /**
     * Checks whether this device and the license allow enrollment or verification.
     *
     * @param username        The username you will be enrolling or verifying with.
     * @param combinedIssues If specified, this should be a set of EVError object to return all issues that were detected.
     */
    public boolean checkCompliance(String username, Set<EVError> combinedIssues) {

        EVError complianceIssue = null;
        EVError licenseIssue = null;


        List<String> deviceComplianceIssues = EVUtility.getComplianceIssues(launching_context);
        // With a null set, the first issue found returns false at once; otherwise every issue is
        // collected.
        if (deviceComplianceIssues.size() > 0 ) {
            if (combinedIssues == null)
                return false;

            // This sets the description on a shared EVError constant, so the text stays on it for
            // all later users.
            complianceIssue = EVError.EVUnsupportedDeviceError;
            complianceIssue.setDescription(launching_context.getString(R.string.compliance_incompatible_message));
            combinedIssues.add(complianceIssue);
        }
        /*
         * Server license checks are only done when not on the main thread.
         */

        if (Looper.myLooper() != Looper.getMainLooper()) {

            EVEnums.license_result licenseIssues = EVAuthenticator.validateLicense(username.toLowerCase());
            if (licenseIssues != null) {

                if (licenseIssues == EVEnums.license_result.customer_not_active) {
                    licenseIssue = EVError.EVInvalidLicenseError;
                    licenseIssue.setDescription(launching_context.getString(R.string.capture_license_limited_suggestion));
                } else if (licenseIssues == EVEnums.license_result.certificate_expired) {
                    licenseIssue = EVError.EVInvalidLicenseError;
                    licenseIssue.setDescription(launching_context.getString(R.string.capture_license_expired_suggestion));
                } else if (licenseIssues == EVEnums.license_result.certificate_invalid) {
                    licenseIssue = EVError.EVInvalidLicenseError;
                    licenseIssue.setDescription(launching_context.getString(R.string.capture_license_invalid_suggestion));
                }

                if (licenseIssue != null) {
                    if (combinedIssues == null)
                        return false;

                    combinedIssues.add(licenseIssue);
                }

            }
        }

        // A non-empty set passed in by the caller returns false even if this call added nothing.
        return combinedIssues == null || combinedIssues.size() == 0;
    }

    /**
     * Signals to the listener that there is not enough lighting to process images.
     */
    public void signalLowLighting() {
        if (_listener instanceof MidaTorCaptureListener)
            ((MidaTorCaptureListener) _listener).lightingLevelTooLow();
    }

    public void signalEnrollment(EVEnums.enroll_result enrollResult, EVEnums.abort_reason abortReason) {
        boolean isSuccess = enrollResult == EVEnums.enroll_result.success;
        EVError error = EVAuthenticator.abortReason2error(abortReason);

        signalEnrollment(isSuccess, error);
    }

    public void signalEnrollment(boolean result, EVError evError) {
        // The service and local listeners get the key only on success; the simple listener never
        // gets it.
        if (_listener instanceof MidaTorServiceListener) {
            ((MidaTorServiceListener) _listener).enrollmentCompleted(result, result ? _user_key : null, evError);
        } else if (_listener instanceof MidaTorLocalListener) {
            ((MidaTorLocalListener) _listener).enrollmentCompleted(result, result ? _user_key : null, evError);
        } else if (_listener instanceof MidaTorListener) {
            ((MidaTorListener) _listener).enrollmentCompleted(result, evError);
        }
    }

    public void signalVerification(EVEnums.verify_result verifyResult, EVEnums.abort_reason abortReason, byte[] userKey) {
        boolean success = EVEnums.verify_success(verifyResult);
        EVError error = EVAuthenticator.abortReason2error(abortReason);

        signalVerification(success, error, userKey);
    }

    public void signalVerification(boolean success, EVError evError, byte[] userKey) {
        if (_listener instanceof MidaTorServiceListener) {
            ((MidaTorServiceListener) _listener).verificationCompleted(success, success ? userKey : null, evError);
        } else if (_listener instanceof MidaTorLocalListener) {
            ((MidaTorLocalListener) _listener).verificationCompleted(success, success ? userKey : null, evError);
        } else if (_listener instanceof MidaTorListener) {
            ((MidaTorListener) _listener).verificationCompleted(success, evError);
        }
    }

    public void setListener(MidaTorAbstractListener listener) {
        this._listener = listener;
    }

    public String getUsername() {
        return this._user_name.toLowerCase();
    }

    public String setUsername(String userName) {
        //the user name should be trimmed
        this._user_name = userName != null ? userName.trim().toLowerCase() : null;

        return this._user_name;
    }

    byte[] getUserKey() {
        return this._user_key;
    }

    EVMode getMode() {
        return _mode;
    }

    private void setMode(EVMode mode) {
        this._mode = mode;
    }

    void enrollmentCompleted(EVEnums.enroll_result enrollResult, EVEnums.abort_reason abortReason) {
        // Only abort events reach the listener from here; success and other aborts return nothing
        // at this point.
        Log.d(TAG, "Enrollment Completed");
        //only signal enrollment completion here if we aborted for one of these reasons
        if (enrollResult == EVEnums.enroll_result.aborted && (abortReason == EVEnums.abort_reason.user_cancel || abortReason == EVEnums.abort_reason.app_background ||
                                                                abortReason == EVEnums.abort_reason.unsupported_device || abortReason == EVEnums.abort_reason.abort_low_lighting)) {
            signalEnrollment(enrollResult, abortReason);
        }
    }

    public void runCodeOnUIThread(Runnable r) {
        Handler mainHandler = new Handler(launching_context.getMainLooper());
        mainHandler.post(r);
    }

    public void runCodeOnUIThread(Runnable r, long delayMillis) {
        Handler mainHandler = new Handler(launching_context.getMainLooper());
        mainHandler.postDelayed(r, delayMillis);
    }

    public void launchRootActivity(final Class launchClass, int flags) {

        final Intent intent = new Intent(launching_context, launchClass);
        // Caller flags are ORed with fixed ones, so they can add behavior but never remove
        // NEW_TASK, CLEAR_TOP, NO_HISTORY or NO_ANIMATION.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | flags);

        runCodeOnUIThread(new Runnable() {
            public void run() {
                try {
                    // Any throwable from the launch is logged and dropped, so the caller never
                    // learns that it failed.
                    launching_context.startActivity(intent);
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to launching activity", t);
                }
            }
        });
    }

    public String getVersion() {
        return EVSettings.getVersion();
    }

    public void setLicenseCertificate(String licenseCertificate) {
        EVSettings.setLicenseCertificate(licenseCertificate);
    }

    public String getLicenseCertificate() {
        return EVSettings.getLicenseCertificate();
    }

    public void setMaxVerificationAttempts(int attempts) {
        EVSettings.setInt(EVSettings.max_verification_attempts, attempts);
    }
    @Override
    public List<Integer> getSubscriptions() {
        ArrayList<Integer> subscriptions = new ArrayList<>();
        // Event codes handled in handleEvent; both lists need changing together.
        subscriptions.add(4);   // app abort signal
        subscriptions.add(165); // enrollment completed
        subscriptions.add(169); // verification completed
        subscriptions.add(170); // capture process began
        subscriptions.add(171); // capture process completed
        return subscriptions;
    }

    @Override
    public void handleEvent(int event, Map<String,String> params) {
        switch (event) {
            case 4:
                // Set here and reset when a run starts.
                abortActivity = true;
                break;
            case 165: {
                // The cast to int unboxes the value, so a missing "result" or "abort_reason" would
                // throw.
                int result_code = (int)EVEvents.getParameter("result", params, Integer.class);
                int abort_reason_code = (int)EVEvents.getParameter("abort_reason", params, Integer.class);

                EVEnums.enroll_result enrollResult = EVEnums.enroll_result.valueByCode(result_code);
                EVEnums.abort_reason abortReason = EVEnums.abort_reason.valueByCode(abort_reason_code);

                enrollmentCompleted(enrollResult, abortReason);
                break;
            }
            case 169: {
                int result_code = (int)EVEvents.getParameter("result", params, Integer.class);
                EVEnums.verify_result verifyResult = EVEnums.verify_result.valueByCode(result_code);

                int abort_reason_code = (int)EVEvents.getParameter("abort_reason", params, Integer.class);
                EVEnums.abort_reason abortReason = EVEnums.abort_reason.valueByCode(abort_reason_code);
                // The user key is passed on as is; signalVerification hides it when verification
                // fails.
                byte[] verifyUserKey = (byte[])EVEvents.getParameter("user_key", params, byte[].class);

                signalVerification(verifyResult, abortReason, verifyUserKey );
                break;
            }
            case 170: {
                if (_listener instanceof MidaTorCaptureListener)
                    ((MidaTorCaptureListener) _listener).captureProcessBegan();
                break;
            }

            case 171: {
                if (_listener instanceof MidaTorCaptureListener)
                    ((MidaTorCaptureListener) _listener).captureProcessCompleted();
                break;
            }
        }
    }
}
