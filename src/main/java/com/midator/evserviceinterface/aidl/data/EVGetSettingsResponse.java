/*
 * Carries every setting as a name-to-value map, written after EVParcelable's error message.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

import java.util.Map;
import java.util.TreeMap;

/**
 * Every setting of the core, by name.
 */
public class EVGetSettingsResponse extends EVParcelable {
    public static final Creator<EVGetSettingsResponse> CREATOR = creator(EVGetSettingsResponse.class);

    private Map<String, String> settings;

    public Map<String, String> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeMap(settings);
    }

    @Override
    protected void readFields(Parcel in) {
        // Read into a TreeMap, so the receiver gets names in sorted order whatever map the sender
        // used.
        settings = new TreeMap<>();
        // The String class loader is enough because keys and values are plain strings.
        in.readMap(settings, String.class.getClassLoader());
    }
}
