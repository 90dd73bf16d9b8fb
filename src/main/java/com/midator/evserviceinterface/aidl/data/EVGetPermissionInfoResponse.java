/*
 * Carries one EVPermissionInfo for each permission the service needs, with whether it is granted,
 * written as a typed array after the error message.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

import com.midator.evserviceinterface.constants.EVPermissionInfo;

/**
 * The permissions that the service needs, and whether each is granted.
 */
public class EVGetPermissionInfoResponse extends EVParcelable {
    public static final Creator<EVGetPermissionInfoResponse> CREATOR = creator(EVGetPermissionInfoResponse.class);

    private EVPermissionInfo[] permissionInfo;

    public EVPermissionInfo[] getPermissionInfo() {
        return permissionInfo;
    }

    public void setPermissionInfo(EVPermissionInfo[] permissionInfo) {
        this.permissionInfo = permissionInfo;
    }

    @Override
    protected void writeFields(Parcel out) {
        // With flags 0, each element writes itself through its own writeToParcel.
        out.writeTypedArray(permissionInfo, 0);
    }

    @Override
    protected void readFields(Parcel in) {
        // Elements are rebuilt with EVPermissionInfo.CREATOR.
        permissionInfo = in.createTypedArray(EVPermissionInfo.CREATOR);
    }
}
