/*
 * Carries only EVParcelable's error message, which is set when the call failed.
 */
package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to removeAllUsers.
 */
public class EVRemoveAllUsersResponse extends EVParcelable {
    public static final Creator<EVRemoveAllUsersResponse> CREATOR = creator(EVRemoveAllUsersResponse.class);
}
