package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

import com.midator.evserviceinterface.constants.EVEnums;

/**
 * The end of a registration: with success, the user's key and the public key of the key pair made
 * for the calling app.
 */
public class EVRegisterCompletionRequest extends EVCompletionRequest {
    public static final Creator<EVRegisterCompletionRequest> CREATOR = creator(EVRegisterCompletionRequest.class);

    private byte[] publicKey;

    public void setVerificationResultCode(int verificationResultCode) {
        // Registration verifies the user, so the shared resultCode is read as a verify_result.
        this.resultCode = verificationResultCode;
    }

    public EVEnums.verify_result getVerificationResult() {
        return EVEnums.verify_result.valueByCode(resultCode);
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    protected void writeFields(Parcel out) {
        super.writeFields(out);
        // The public key follows the base fields; a null key crosses as null.
        out.writeByteArray(publicKey);
    }

    @Override
    protected void readFields(Parcel in) {
        super.readFields(in);
        publicKey = in.createByteArray();
    }
}
