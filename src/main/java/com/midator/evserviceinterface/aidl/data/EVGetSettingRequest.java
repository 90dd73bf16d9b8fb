/*
 * Names one setting to look up, written as a single string after the error message.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Asks for one setting.
 */
public class EVGetSettingRequest extends EVParcelable {
    public static final Creator<EVGetSettingRequest> CREATOR = creator(EVGetSettingRequest.class);

    private String name;

    /**
     * Used by creator, which calls it by reflection before readFields sets the name.
     */
    EVGetSettingRequest() {
    }

    public EVGetSettingRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeString(name);
    }

    @Override
    protected void readFields(Parcel in) {
        name = in.readString();
    }
}
