/*
 * Empty Parcelable answer to unregisterAllUsers; it declares no fields, only the CREATOR for
 * unparceling.
 */
package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to unregisterAllUsers.
 */
public class EVUnregisterAllUsersResponse extends EVParcelable {
    public static final Creator<EVUnregisterAllUsersResponse> CREATOR = creator(EVUnregisterAllUsersResponse.class);
}
