package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

import com.midator.evserviceinterface.constants.EVEnums;

/**
 * The end of a verification: with success, the user's key and, when registration is on, the nonce
 * signed with the calling app's private key.
 */
public class EVVerifyCompletionRequest extends EVCompletionRequest {
    public static final Creator<EVVerifyCompletionRequest> CREATOR = creator(EVVerifyCompletionRequest.class);

    private byte[] signedNonce;

    /**
     * Writes the resultCode field it inherits, which getVerificationResult reads back.
     */
    public void setVerificationResultCode(int verificationResultCode) {
        this.resultCode = verificationResultCode;
    }

    /**
     * Null when resultCode matches no verify_result, for example 6 or any code outside 0..5.
     */
    public EVEnums.verify_result getVerificationResult() {
        return EVEnums.verify_result.valueByCode(resultCode);
    }

    public byte[] getSignedNonce() {
        return signedNonce;
    }

    public void setSignedNonce(byte[] signedNonce) {
        this.signedNonce = signedNonce;
    }

    @Override
    protected void writeFields(Parcel out) {
        super.writeFields(out);
        // Base fields go first, then the signed nonce, and readFields keeps that order. A null
        // array round-trips as null.
        out.writeByteArray(signedNonce);
    }

    @Override
    protected void readFields(Parcel in) {
        super.readFields(in);
        signedNonce = in.createByteArray();
    }
}
