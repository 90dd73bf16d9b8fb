/*
 * Sends a setting name and its new value, written in that order after the error message;
 * readFields must read them in that same order.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Changes one setting.
 */
public class EVSetSettingRequest extends EVParcelable {
    public static final Creator<EVSetSettingRequest> CREATOR = creator(EVSetSettingRequest.class);

    private String name;
    private String value;

    /**
     * Used by creator, which calls it by reflection before readFields sets both fields.
     */
    EVSetSettingRequest() {
    }

    public EVSetSettingRequest(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeString(name);
        out.writeString(value);
    }

    @Override
    protected void readFields(Parcel in) {
        name = in.readString();
        value = in.readString();
    }
}
