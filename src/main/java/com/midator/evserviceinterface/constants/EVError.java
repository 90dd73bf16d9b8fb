package com.midator.evserviceinterface.constants;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The errors that the SDK and the service report. Each is one shared constant; its description
 * is set by whoever reports it, and crosses a Parcel with it.
 */
public enum EVError implements Parcelable {
    EVUnsupportedDeviceError,
    EVInvalidLicenseError,
    EVUserAbortedError;

    /**
     * Shared by every holder of the constant. Setting it changes the description everywhere, and
     * the last reporter wins.
     */
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The name goes first, then the description. createFromParcel reads in that order and
        // overwrites the shared description when a value arrives.
        out.writeString(name());
        out.writeString(description);
    }

    public static final Creator<EVError> CREATOR = new Creator<EVError>() {
        @Override
        public EVError createFromParcel(Parcel in) {
            // valueOf throws for a name not declared here, so both sides must know the same
            // constants.
            EVError error = valueOf(in.readString());
            error.setDescription(in.readString());
            return error;
        }

        @Override
        public EVError[] newArray(int size) {
            return new EVError[size];
        }
    };
}
