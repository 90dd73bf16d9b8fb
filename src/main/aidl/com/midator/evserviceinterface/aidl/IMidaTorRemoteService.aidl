package com.midator.evserviceinterface.aidl;

import com.midator.evserviceinterface.aidl.IMidaTorRemoteCallback;
import com.midator.evserviceinterface.aidl.data.EVCheckComplianceRequest;
import com.midator.evserviceinterface.aidl.data.EVCheckComplianceResponse;
import com.midator.evserviceinterface.aidl.data.EVContinueAuthResponse;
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
import com.midator.evserviceinterface.aidl.data.EVRegisterRequest;
import com.midator.evserviceinterface.aidl.data.EVRegisterResponse;
import com.midator.evserviceinterface.aidl.data.EVRemoveAllUsersResponse;
import com.midator.evserviceinterface.aidl.data.EVRemoveUserRequest;
import com.midator.evserviceinterface.aidl.data.EVRemoveUserResponse;
import com.midator.evserviceinterface.aidl.data.EVRemoveWindowResponse;
import com.midator.evserviceinterface.aidl.data.EVSetSettingRequest;
import com.midator.evserviceinterface.aidl.data.EVSetSettingResponse;
import com.midator.evserviceinterface.aidl.data.EVSetupWindowRequest;
import com.midator.evserviceinterface.aidl.data.EVSetupWindowResponse;
import com.midator.evserviceinterface.aidl.data.EVStopResponse;
import com.midator.evserviceinterface.aidl.data.EVUnregisterAllUsersResponse;
import com.midator.evserviceinterface.aidl.data.EVUnregisterUserRequest;
import com.midator.evserviceinterface.aidl.data.EVUnregisterUserResponse;
import com.midator.evserviceinterface.aidl.data.EVVerifyRequest;
import com.midator.evserviceinterface.aidl.data.EVVerifyResponse;

/**
 * The MidaTor service that other apps bind to enroll, register and verify their users.
 */
interface IMidaTorRemoteService {
    EVGetVersionResponse getVersion();
    EVSetupWindowResponse setupWindow(IBinder containingWindowToken, in EVSetupWindowRequest request, IMidaTorRemoteCallback cb);
    EVRemoveWindowResponse removeWindow();
    EVEnrollResponse enrollUser(in EVEnrollRequest request, IMidaTorRemoteCallback cb);
    EVRegisterResponse registerUser(in EVRegisterRequest request, IMidaTorRemoteCallback cb);
    EVVerifyResponse verifyUser(in EVVerifyRequest request, IMidaTorRemoteCallback cb);
    EVContinueAuthResponse continueAuth();
    EVStopResponse stop();
    boolean isAuthenticatorBusy();
    EVIsUserEnrolledResponse isUserEnrolled(in EVIsUserEnrolledRequest request);
    EVGetEnrolledUsersResponse getEnrolledUsers();
    EVIsUserRegisteredResponse isUserRegistered(in EVIsUserRegisteredRequest request);
    EVGetRegisteredUsersResponse getRegisteredUsers();
    EVUnregisterUserResponse unregisterUser(in EVUnregisterUserRequest request);
    EVUnregisterAllUsersResponse unregisterAllUsers();
    EVRemoveUserResponse removeUser(in EVRemoveUserRequest request);
    EVRemoveAllUsersResponse removeAllUsers();
    EVGetPermissionInfoResponse getPermissionInfo();
    EVCheckComplianceResponse checkCompliance(in EVCheckComplianceRequest request);
    EVGetSettingResponse getSetting(in EVGetSettingRequest request);
    EVSetSettingResponse setSetting(in EVSetSettingRequest request);
    EVGetSettingsResponse getSettings();
    void publishEvent(int eventID, in String[] keys, in String[] values);
}
