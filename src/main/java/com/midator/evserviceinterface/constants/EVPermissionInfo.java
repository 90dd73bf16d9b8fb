/*
 * Immutable record of one permission the service needs: its name, its requirement level, the
 * user's approval and a rationale text. writeToParcel writes four strings, with the two enums
 * written by name, and CREATOR reads them back in the same order into a new instance.
 */
package com.midator.evserviceinterface.constants;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A permission that the service needs, and whether the user granted it.
 */
public class EVPermissionInfo implements Parcelable {

    /**
     * REQUIRED is the only level defined.
     */
    public enum Required {
        REQUIRED
    }

    public enum Approval {
        UNKNOWN,
        GRANTED,
        DENIED,
        REVOKED
    }

    private final String permission;
    private final Required required;
    private final Approval approval;
    private final String rationale;

    public EVPermissionInfo(String permission, Required required, Approval approval, String rationale) {
        this.permission = permission;
        this.required = required;
        this.approval = approval;
        this.rationale = rationale;
    }

    public String getPermission() {
        return permission;
    }

    public Required getRequired() {
        return required;
    }

    public Approval getApproval() {
        return approval;
    }

    public String getRationale() {
        return rationale;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(permission);
        // name() needs required and approval to be non-null. On the reading side, valueOf throws
        // IllegalArgumentException for a name this class does not define.
        out.writeString(required.name());
        out.writeString(approval.name());
        out.writeString(rationale);
    }

    public static final Creator<EVPermissionInfo> CREATOR = new Creator<EVPermissionInfo>() {
        @Override
        public EVPermissionInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads follow the write order:
            // permission, required, approval, rationale.
            return new EVPermissionInfo(in.readString(), Required.valueOf(in.readString()),
                    Approval.valueOf(in.readString()), in.readString());
        }

        @Override
        public EVPermissionInfo[] newArray(int size) {
            return new EVPermissionInfo[size];
        }
    };
}
