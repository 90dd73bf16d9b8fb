/*
 * Returns a setting's value as one string after the error message; a null value crosses as null.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * The value of one setting.
 */
public class EVGetSettingResponse extends EVParcelable {
    public static final Creator<EVGetSettingResponse> CREATOR = creator(EVGetSettingResponse.class);

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeString(value);
    }

    @Override
    protected void readFields(Parcel in) {
        value = in.readString();
    }
}
