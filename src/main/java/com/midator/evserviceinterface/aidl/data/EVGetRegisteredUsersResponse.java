/*
 * Carries the ids of the enrolled users registered for the calling app as a string list after the
 * error message. The layout matches EVGetEnrolledUsersResponse, so only the type tells the two
 * apart.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

import java.util.List;

/**
 * The enrolled users that are registered for the calling app.
 */
public class EVGetRegisteredUsersResponse extends EVParcelable {
    public static final Creator<EVGetRegisteredUsersResponse> CREATOR = creator(EVGetRegisteredUsersResponse.class);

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
        // A null list that was written comes back as null.
        userIds = in.createStringArrayList();
    }
}
