package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to verifyUser; the result follows through the callback.
 */
public class EVVerifyResponse extends EVAuthResponse {
    /**
     * Adds nothing to EVAuthResponse, so it parcels exactly as its base does.
     */
    public static final Creator<EVVerifyResponse> CREATOR = creator(EVVerifyResponse.class);
}
