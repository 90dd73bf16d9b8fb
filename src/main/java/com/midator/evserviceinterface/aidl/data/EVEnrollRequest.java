/*
 * Sends a user id, a license certificate and an optional user key. Each field is written after
 * EVUserRequest's fields and read back in the same order, so reordering one side alone breaks the
 * other.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Asks the service to enroll a user.
 */
public class EVEnrollRequest extends EVUserRequest {
    public static final Creator<EVEnrollRequest> CREATOR = creator(EVEnrollRequest.class);

    private String licenseCertificate;
    /**
     * A null key crosses as null, since writeByteArray and createByteArray keep null; per the
     * constructor, null asks for a generated key.
     */
    private byte[] userKey;

    EVEnrollRequest() {
    }

    /**
     * @param userKey the key kept for the user, or null to have one generated.
     */
    public EVEnrollRequest(String userId, String licenseCertificate, byte[] userKey) {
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
        out.writeByteArray(userKey);
    }

    @Override
    protected void readFields(Parcel in) {
        super.readFields(in);
        licenseCertificate = in.readString();
        userKey = in.createByteArray();
    }
}
