/*
 * Reports compliance as an int flag, 1 for true, and the errors found as a set of EVError, which
 * the Parcel carries as a typed list after the error message.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

import com.midator.evserviceinterface.constants.EVError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Whether the device and the license allow the user to enroll or verify, and the issues found.
 */
public class EVCheckComplianceResponse extends EVParcelable {
    public static final Creator<EVCheckComplianceResponse> CREATOR = creator(EVCheckComplianceResponse.class);

    private boolean compliant;
    /**
     * Starts empty rather than null, so writeFields can copy it even when no error was added.
     */
    private Set<EVError> evErrors = new HashSet<>();

    public boolean isCompliant() {
        return compliant;
    }

    public void setCompliant(boolean compliant) {
        this.compliant = compliant;
    }

    public Set<EVError> getEVErrors() {
        return evErrors;
    }

    public void setEVErrors(Set<EVError> evErrors) {
        this.evErrors = evErrors;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeInt(compliant ? 1 : 0);
        // Copied into an ArrayList for the Parcel; the order follows HashSet iteration, not the
        // order of adding.
        out.writeTypedList(new ArrayList<>(evErrors));
    }

    @Override
    protected void readFields(Parcel in) {
        compliant = in.readInt() != 0;
        // Turned back into a HashSet on read, so duplicate entries in the parcel collapse to one.
        evErrors = new HashSet<>(in.createTypedArrayList(EVError.CREATOR));
    }
}
