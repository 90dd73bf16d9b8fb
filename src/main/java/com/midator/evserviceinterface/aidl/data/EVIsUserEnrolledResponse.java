/*
 * Answers with one flag, written as the int 1 or 0 after the error message; any nonzero int reads
 * back as true.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Whether the user is enrolled.
 */
public class EVIsUserEnrolledResponse extends EVParcelable {
    public static final Creator<EVIsUserEnrolledResponse> CREATOR = creator(EVIsUserEnrolledResponse.class);

    private boolean enrolled;

    public boolean isEnrolled() {
        return enrolled;
    }

    public void setEnrolled(boolean enrolled) {
        this.enrolled = enrolled;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeInt(enrolled ? 1 : 0);
    }

    @Override
    protected void readFields(Parcel in) {
        enrolled = in.readInt() != 0;
    }
}
