/*
 * Answers with one registered flag, written as the int 1 for true and 0 for false after the error
 * message; readFields treats any nonzero value as true.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Whether the user is enrolled and registered for the calling app.
 */
public class EVIsUserRegisteredResponse extends EVParcelable {
    public static final Creator<EVIsUserRegisteredResponse> CREATOR = creator(EVIsUserRegisteredResponse.class);

    private boolean registered;

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeInt(registered ? 1 : 0);
    }

    @Override
    protected void readFields(Parcel in) {
        registered = in.readInt() != 0;
    }
}
