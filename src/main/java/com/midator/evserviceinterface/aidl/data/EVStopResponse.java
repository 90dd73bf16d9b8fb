/*
 * Empty Parcelable answer to stop, with no fields beyond its CREATOR.
 */
package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to stop.
 */
public class EVStopResponse extends EVParcelable {
    public static final Creator<EVStopResponse> CREATOR = creator(EVStopResponse.class);
}
