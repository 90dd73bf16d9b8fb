/*
 * Carries only the error message, which is set when the call failed.
 */
package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to setSetting.
 */
public class EVSetSettingResponse extends EVParcelable {
    public static final Creator<EVSetSettingResponse> CREATOR = creator(EVSetSettingResponse.class);
}
