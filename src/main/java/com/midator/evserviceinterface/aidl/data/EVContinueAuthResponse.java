/*
 * Carries nothing beyond EVParcelable's error message, which is set when the call failed.
 */
package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to continueAuth.
 */
public class EVContinueAuthResponse extends EVParcelable {
    public static final Creator<EVContinueAuthResponse> CREATOR = creator(EVContinueAuthResponse.class);
}
