package com.midator.core;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.util.Log;

import com.midator.evserviceinterface.constants.EVEnums;
import com.midator.evserviceinterface.constants.EVError;

/**
 * Thin Java front for the native authenticator: enrollment and verification runs, which the core
 * feeds with the frames that EVCamera hands it, and the users enrolled under the data directory.
 * Results come back as bus events 165 (enrollment) and 169 (verification).
 */
public class EVAuthenticator {

    private static final String     TAG             = EVAuthenticator.class.getSimpleName();
    /**
     * Runs when the class initializes, so EVNatives.require happens before any native method below
     * is called.
     */
    private static boolean nativeLoad = EVNatives.require();

    private native static void _initialize(String[][] settings, String dataDirectory, AssetManager assets);
    private native static boolean _startEnrollment(String userName, byte[] userKey);
    private native static boolean _startVerification(String userName);
    private native static boolean _continueAuth();
    private native static void _stop(int abortReason);
    private native static byte[] _generateUserKey();
    private native static boolean _isUsernameValid(String userName);
    private native static boolean _isUserEnrolled(String userName);
    private native static void _deleteEnrollments(String userName);
    private native static String[] _getEnrolledUsers();
    private native static boolean _isAuthenticationBusy();
    private native static boolean _updateWebSettings();
    private native static int _validateLicense(String userName);

    /**
     * Hands the settings pairs and the data directory to the core, which starts again from its
     * default settings and with no run active.
     */
    public EVAuthenticator(ContextWrapper context, String[][] settings, String dataDirectory, AssetManager assets) {
        Log.d(TAG, "Initializing core: dataDirectory=" + dataDirectory);
        // Every new instance resets the core, so a run started through an earlier instance does
        // not carry over.
        _initialize(settings, dataDirectory, assets);
    }

    /**
     * @return false when a run is already active.
     */
    public boolean startEnrollment(String userName, byte[] userKey) {
        return _startEnrollment(userName, userKey);
    }

    public boolean startVerification(String userName) {
        return _startVerification(userName);
    }

    /**
     * Resumes the run that stop(app_background) paused; false when none is paused.
     */
    public boolean continueAuth() {
        // Only a run paused by stop with app_background can be resumed. Other abort reasons leave
        // nothing to continue.
        return _continueAuth();
    }

    public void stop(EVEnums.abort_reason abortReason) {
        // The native side receives the enum's code, not the enum itself.
        _stop(abortReason.getCode());
    }

    public byte[] generateUserKey() {
        return _generateUserKey();
    }

    public boolean isUsernameValid(String userName) {
        return _isUsernameValid(userName);
    }

    public boolean isUserEnrolled(String userName) {
        return _isUserEnrolled(userName);
    }

    public void deleteEnrollments(String userName) {
        _deleteEnrollments(userName);
    }

    public String[] getEnrolledUsers() {
        return _getEnrolledUsers();
    }

    public boolean isAuthenticationBusy() {
        return _isAuthenticationBusy();
    }

    /**
     * Fetches the device settings from the web settings service; false when that failed.
     */
    public static boolean updateWebSettings() {
        return _updateWebSettings();
    }

    /**
     * Checks the license certificate with the license server.
     *
     * @return the issue found, or null for a valid license.
     */
    public static EVEnums.license_result validateLicense(String userName) {
        // The native int result is mapped back through license_result.valueByCode.
        return EVEnums.license_result.valueByCode(_validateLicense(userName));
    }

    /**
     * @return the error that a run ended with this abort reason reports, or null for no abort.
     */
    public static EVError abortReason2error(EVEnums.abort_reason abortReason) {
        // Null and none are treated alike: no error.
        if (abortReason == null || abortReason == EVEnums.abort_reason.none)
            return null;
        // unsupported_device is the only reason with its own error.
        if (abortReason == EVEnums.abort_reason.unsupported_device)
            return EVError.EVUnsupportedDeviceError;
        // Every other abort reason is reported as the user aborting.
        return EVError.EVUserAbortedError;
    }
}
