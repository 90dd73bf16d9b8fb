package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to enrollUser; the result follows through the callback.
 */
public class EVEnrollResponse extends EVAuthResponse {
    /**
     * Carries only the error message and the busy flag from its bases.
     */
    public static final Creator<EVEnrollResponse> CREATOR = creator(EVEnrollResponse.class);
}
