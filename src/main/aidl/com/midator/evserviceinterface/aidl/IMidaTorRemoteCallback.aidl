package com.midator.evserviceinterface.aidl;

import com.midator.evserviceinterface.aidl.data.EVEnrollCompletionRequest;
import com.midator.evserviceinterface.aidl.data.EVRegisterCompletionRequest;
import com.midator.evserviceinterface.aidl.data.EVVerifyCompletionRequest;

/**
 * What the MidaTor service tells the client that started a call.
 */
interface IMidaTorRemoteCallback {
    void windowAdded();
    void windowRemoved();
    void enrollmentCompleted(in EVEnrollCompletionRequest request);
    void registrationCompleted(in EVRegisterCompletionRequest request);
    void verificationCompleted(in EVVerifyCompletionRequest request);
    void handleEvent(int eventCode, in String[] keys, in String[] values);
}
