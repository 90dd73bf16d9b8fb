package com.midator.evserviceinterface.aidl.data;

/**
 * The answer to setupWindow; the window itself is announced by windowAdded.
 */
public class EVSetupWindowResponse extends EVParcelable {
    /**
     * Adds no fields, so it gives setupWindow only its own reply type.
     */
    public static final Creator<EVSetupWindowResponse> CREATOR = creator(EVSetupWindowResponse.class);
}
