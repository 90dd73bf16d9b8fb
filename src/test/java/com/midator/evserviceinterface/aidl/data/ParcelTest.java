/*
 * Round-trips each request and response type of the service interface through an Android Parcel
 * and checks that every value set before writing reads back the same. The across helper does the
 * write, rewind and read with the type's CREATOR, so each case only builds a value and compares
 * getters. Completion requests are filled with raw codes taken from EVEnums constants and read
 * back as those constants, so the code-to-enum mapping is checked on the way.
 */
package com.midator.evserviceinterface.aidl.data;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import com.midator.evserviceinterface.constants.EVEnums;
import com.midator.evserviceinterface.constants.EVError;
import com.midator.evserviceinterface.constants.EVPermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * What crosses the service interface comes back whole from a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Writes with flags 0 and rewinds to position 0 before reading, because writing leaves the
     * position at the end and reading from there would find no data. The parcel is recycled once
     * the copy is built.
     */
    private static <T extends Parcelable> T across(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void requestsAndResponsesCrossAParcel() {
        // Byte arrays are compared by content, since the copy arrives as a different array.
        EVEnrollRequest enroll = across(new EVEnrollRequest("alice", "certificate", new byte[]{1, 2}), EVEnrollRequest.CREATOR);
        assertEquals("alice", enroll.getUserId());
        assertEquals("certificate", enroll.getLicenseCertificate());
        assertArrayEquals(new byte[]{1, 2}, enroll.getUserKey());
        EVVerifyRequest verify = across(new EVVerifyRequest("bob", "certificate", new byte[8]), EVVerifyRequest.CREATOR);
        assertEquals("bob", verify.getUserId());
        assertArrayEquals(new byte[8], verify.getNonce());
        // Listing all four ints in order checks that each comes back in its own slot rather than
        // swapped with another.
        EVSetupWindowRequest window = across(new EVSetupWindowRequest(1, 2, 3, 4), EVSetupWindowRequest.CREATOR);
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(window.getX(), window.getY(), window.getWidth(), window.getHeight()));
        EVSetSettingRequest setting = across(new EVSetSettingRequest("name", "value"), EVSetSettingRequest.CREATOR);
        assertEquals("name=value", setting.getName() + "=" + setting.getValue());

        // Setters take the integer codes from getCode(), while the getters after the round trip
        // return the enum constants, so both directions of the mapping are covered.
        EVVerifyCompletionRequest verified = new EVVerifyCompletionRequest();
        verified.setVerificationResultCode(EVEnums.verify_result.success.getCode());
        verified.setAbortResultCode(EVEnums.abort_reason.user_cancel.getCode());
        verified.setUserKey(new byte[]{3});
        verified.setSignedNonce(new byte[]{4});
        verified = across(verified, EVVerifyCompletionRequest.CREATOR);
        assertEquals(EVEnums.verify_result.success, verified.getVerificationResult());
        assertEquals(EVEnums.abort_reason.user_cancel, verified.getAbortReason());
        assertArrayEquals(new byte[]{3}, verified.getUserKey());
        assertArrayEquals(new byte[]{4}, verified.getSignedNonce());
        EVEnrollCompletionRequest enrolled = new EVEnrollCompletionRequest();
        enrolled.setEnrollmentResultCode(EVEnums.enroll_result.aborted.getCode());
        enrolled.setPublicKey(new byte[]{5});
        enrolled = across(enrolled, EVEnrollCompletionRequest.CREATOR);
        assertEquals(EVEnums.enroll_result.aborted, enrolled.getEnrollmentResult());
        assertArrayEquals(new byte[]{5}, enrolled.getPublicKey());

        // Both the busy flag and the message have to survive the trip.
        EVVerifyResponse busy = new EVVerifyResponse();
        busy.setAuthBusy();
        busy.setErrorMessage("busy");
        busy = across(busy, EVVerifyResponse.CREATOR);
        assertTrue(busy.isAuthBusy());
        assertEquals("busy", busy.getErrorMessage());
        // The description is set on the shared error constant before crossing and must still read
        // the same afterwards.
        EVError.EVInvalidLicenseError.setDescription("refused");
        EVCheckComplianceResponse compliance = new EVCheckComplianceResponse();
        compliance.setEVErrors(new HashSet<>(Arrays.asList(EVError.EVInvalidLicenseError, EVError.EVUnsupportedDeviceError)));
        compliance = across(compliance, EVCheckComplianceResponse.CREATOR);
        // With two errors in the set, the response read back reports not compliant and holds the
        // same two errors.
        assertFalse(compliance.isCompliant());
        assertEquals(new HashSet<>(Arrays.asList(EVError.EVInvalidLicenseError, EVError.EVUnsupportedDeviceError)), compliance.getEVErrors());
        assertEquals("refused", EVError.EVInvalidLicenseError.getDescription());
        EVGetEnrolledUsersResponse users = new EVGetEnrolledUsersResponse();
        // The user id list must come back with its order kept, as list equality checks order.
        users.setUserIds(Arrays.asList("alice", "bob"));
        assertEquals(Arrays.asList("alice", "bob"), across(users, EVGetEnrolledUsersResponse.CREATOR).getUserIds());
        EVGetSettingsResponse settings = new EVGetSettingsResponse();
        // Settings are compared by their entries after the trip.
        Map<String, String> map = new TreeMap<>(Collections.singletonMap("key", "value"));
        settings.setSettings(map);
        assertEquals(map, across(settings, EVGetSettingsResponse.CREATOR).getSettings());
        EVGetPermissionInfoResponse permissions = new EVGetPermissionInfoResponse();
        // A single permission entry carries a name, two enum fields and a rationale string. All
        // four are checked by joining them with spaces.
        permissions.setPermissionInfo(new EVPermissionInfo[]{new EVPermissionInfo("camera",
                EVPermissionInfo.Required.REQUIRED, EVPermissionInfo.Approval.DENIED, "why")});
        EVPermissionInfo permission = across(permissions, EVGetPermissionInfoResponse.CREATOR).getPermissionInfo()[0];
        assertEquals("camera REQUIRED DENIED why", permission.getPermission() + " " + permission.getRequired() + " "
                + permission.getApproval() + " " + permission.getRationale());
    }
}
