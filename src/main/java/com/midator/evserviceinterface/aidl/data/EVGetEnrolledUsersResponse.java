/*
 * Carries the enrolled user ids as a string list after EVParcelable's error message.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

import java.util.List;

/**
 * The users enrolled on this device.
 */
public class EVGetEnrolledUsersResponse extends EVParcelable {
    public static final Creator<EVGetEnrolledUsersResponse> CREATOR = creator(EVGetEnrolledUsersResponse.class);

    private List<String> userIds;

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeStringList(userIds);
    }

    @Override
    protected void readFields(Parcel in) {
        // Builds a new ArrayList, or gives null when a null list was written.
        userIds = in.createStringArrayList();
    }
}
