/*
 * Carries a user id, license certificate text and nonce bytes to the service. Its Parcel layout is
 * the base's user id, then the certificate string, then the nonce as a length-prefixed byte array.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Asks the service to verify a user and sign the nonce with the calling app's key.
 */
public class EVVerifyRequest extends EVUserRequest {
    public static final Creator<EVVerifyRequest> CREATOR = creator(EVVerifyRequest.class);

    private String licenseCertificate;
    private byte[] nonce;

    EVVerifyRequest() {
    }

    public EVVerifyRequest(String userId, String licenseCertificate, byte[] nonce) {
        super(userId);
        this.licenseCertificate = licenseCertificate;
        this.nonce = nonce;
    }

    public String getLicenseCertificate() {
        return licenseCertificate;
    }

    public byte[] getNonce() {
        return nonce;
    }

    @Override
    protected void writeFields(Parcel out) {
        super.writeFields(out);
        out.writeString(licenseCertificate);
        out.writeByteArray(nonce);
    }

    @Override
    protected void readFields(Parcel in) {
        super.readFields(in);
        licenseCertificate = in.readString();
        // createByteArray returns a new array of the written length, or null when writeByteArray
        // was given null, so a null nonce comes back as null.
        nonce = in.createByteArray();
    }
}
