package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to registerUser; the result follows through the callback.
 */
public class EVRegisterResponse extends EVAuthResponse {
    /**
     * Carries only the error message and the busy flag.
     */
    public static final Creator<EVRegisterResponse> CREATOR = creator(EVRegisterResponse.class);
}
