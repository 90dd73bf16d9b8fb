/*
 * Carries a user id, through EVUserRequest, and a license certificate. After EVParcelable's error
 * message, the parent's fields are written first and the certificate last, and readFields takes
 * them back in that order.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Asks whether this device and the license allow a user to enroll or verify.
 */
public class EVCheckComplianceRequest extends EVUserRequest {
    public static final Creator<EVCheckComplianceRequest> CREATOR = creator(EVCheckComplianceRequest.class);

    private String licenseCertificate;

    /**
     * Used by creator, which calls it by reflection before readFields fills the fields.
     */
    EVCheckComplianceRequest() {
    }

    public EVCheckComplianceRequest(String userId, String licenseCertificate) {
        super(userId);
        this.licenseCertificate = licenseCertificate;
    }

    public String getLicenseCertificate() {
        return licenseCertificate;
    }

    @Override
    protected void writeFields(Parcel out) {
        super.writeFields(out);
        out.writeString(licenseCertificate);
    }

    @Override
    protected void readFields(Parcel in) {
        super.readFields(in);
        licenseCertificate = in.readString();
    }
}
