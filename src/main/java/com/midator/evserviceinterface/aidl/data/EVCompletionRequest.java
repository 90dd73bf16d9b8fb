package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

import com.midator.evserviceinterface.constants.EVEnums;

/**
 * Base of what the service sends back through the callback when an enrollment, registration or
 * verification ends: the result's code, the abort reason's code and the user's key.
 */
public abstract class EVCompletionRequest extends EVParcelable {
    /**
     * Protected so that each subclass sets it through its own setter. It holds an enroll_result or
     * a verify_result code, depending on the subclass.
     */
    protected int resultCode;
    private int abortResultCode;
    private byte[] userKey;

    public void setAbortResultCode(int abortResultCode) {
        this.abortResultCode = abortResultCode;
    }

    public EVEnums.abort_reason getAbortReason() {
        // The code is turned back into an abort_reason here; setAbortResultCode stores the raw
        // code.
        return EVEnums.abort_reason.valueByCode(abortResultCode);
    }

    public byte[] getUserKey() {
        return userKey;
    }

    public void setUserKey(byte[] userKey) {
        this.userKey = userKey;
    }

    @Override
    protected void writeFields(Parcel out) {
        // Field order is resultCode, abort code, then key. Subclasses append their fields after
        // these.
        out.writeInt(resultCode);
        out.writeInt(abortResultCode);
        // A null key is written as null and read back as null.
        out.writeByteArray(userKey);
    }

    @Override
    protected void readFields(Parcel in) {
        resultCode = in.readInt();
        abortResultCode = in.readInt();
        userKey = in.createByteArray();
    }
}
