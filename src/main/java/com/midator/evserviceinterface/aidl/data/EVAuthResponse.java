package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Base of the answers to the calls that start an enrollment or a verification; the result follows
 * through the callback.
 */
public abstract class EVAuthResponse extends EVParcelable {
    /**
     * This starts false. Only setAuthBusy changes it, and nothing sets it back.
     */
    private boolean authBusy;

    public boolean isAuthBusy() {
        return authBusy;
    }

    /**
     * Marks that the call did not start, because an enrollment or verification is running.
     */
    public void setAuthBusy() {
        this.authBusy = true;
    }

    @Override
    protected void writeFields(Parcel out) {
        // Written as an int; readFields treats any non-zero value as true.
        out.writeInt(authBusy ? 1 : 0);
    }

    @Override
    protected void readFields(Parcel in) {
        authBusy = in.readInt() != 0;
    }
}
