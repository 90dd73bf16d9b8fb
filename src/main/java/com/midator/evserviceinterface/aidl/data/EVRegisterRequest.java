package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Asks the service to register an enrolled user for the calling app, after verifying them.
 */
public class EVRegisterRequest extends EVUserRequest {
    public static final Creator<EVRegisterRequest> CREATOR = creator(EVRegisterRequest.class);

    private String licenseCertificate;
    private byte[] userKey;

    /**
     * No-arg constructor for creator's reflection.
     */
    EVRegisterRequest() {
    }

    /**
     * @param userKey the key kept for the user, or null to have one generated.
     */
    public EVRegisterRequest(String userId, String licenseCertificate, byte[] userKey) {
        super(userId);
        this.licenseCertificate = licenseCertificate;
        this.userKey = userKey;
    }

    public String getLicenseCertificate() {
        return licenseCertificate;
    }

    public byte[] getUserKey() {
        return userKey;
    }

    @Override
    protected void writeFields(Parcel out) {
        super.writeFields(out);
        out.writeString(licenseCertificate);
        // A null key crosses as null, so the receiver still sees the request to have one
        // generated.
        out.writeByteArray(userKey);
    }

    @Override
    protected void readFields(Parcel in) {
        super.readFields(in);
        licenseCertificate = in.readString();
        userKey = in.createByteArray();
    }
}
