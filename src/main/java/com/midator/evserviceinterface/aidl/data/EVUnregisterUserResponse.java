/*
 * Empty Parcelable answer to unregisterUser, declaring no fields, only its CREATOR.
 */
package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to unregisterUser.
 */
public class EVUnregisterUserResponse extends EVParcelable {
    public static final Creator<EVUnregisterUserResponse> CREATOR = creator(EVUnregisterUserResponse.class);
}
