/*
 * Carries only the error message, which is set when the call failed.
 */
package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to removeUser.
 */
public class EVRemoveUserResponse extends EVParcelable {
    public static final Creator<EVRemoveUserResponse> CREATOR = creator(EVRemoveUserResponse.class);
}
