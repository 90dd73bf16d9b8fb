package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

import com.midator.evserviceinterface.constants.EVEnums;

/**
 * The end of an enrollment: with success, the user's key and, when registration is on, the public
 * key of the key pair made for the calling app.
 */
public class EVEnrollCompletionRequest extends EVCompletionRequest {
    public static final Creator<EVEnrollCompletionRequest> CREATOR = creator(EVEnrollCompletionRequest.class);

    private byte[] publicKey;

    public void setEnrollmentResultCode(int enrollmentResultCode) {
        // Sets the shared resultCode from the base class, read as an enroll_result.
        this.resultCode = enrollmentResultCode;
    }

    public EVEnums.enroll_result getEnrollmentResult() {
        return EVEnums.enroll_result.valueByCode(resultCode);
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
        // The public key follows the base fields. A null key crosses as null.
        out.writeByteArray(publicKey);
    }

    @Override
    protected void readFields(Parcel in) {
        super.readFields(in);
        // Read after super.readFields, matching the order in writeFields.
        publicKey = in.createByteArray();
    }
}
