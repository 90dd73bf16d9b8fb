/*
 * Returns the core's version as a single string, written after EVParcelable's error message and
 * read back from the same place.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * The core's version.
 */
public class EVGetVersionResponse extends EVParcelable {
    public static final Creator<EVGetVersionResponse> CREATOR = creator(EVGetVersionResponse.class);

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeString(version);
    }

    @Override
    protected void readFields(Parcel in) {
        version = in.readString();
    }
}
