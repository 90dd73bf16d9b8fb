/*
 * Holds the single user id shared by per-user requests and parcels it as one string. Subclasses
 * such as EVVerifyRequest call super before handling their own fields, so the id leads their
 * Parcel layout.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Base of the requests about one user.
 */
public abstract class EVUserRequest extends EVParcelable {
    private String userId;

    EVUserRequest() {
    }

    public EVUserRequest(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeString(userId);
    }

    @Override
    protected void readFields(Parcel in) {
        userId = in.readString();
    }
}
