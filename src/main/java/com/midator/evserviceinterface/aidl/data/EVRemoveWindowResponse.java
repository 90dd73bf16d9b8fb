package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to removeWindow; windowRemoved follows.
 */
public class EVRemoveWindowResponse extends EVParcelable {
    /**
     * Carries only the error message.
     */
    public static final Creator<EVRemoveWindowResponse> CREATOR = creator(EVRemoveWindowResponse.class);
}
