/*
 * Tests PermissionActivity's camera permission flow under Robolectric. Each test starts the
 * activity with a ResultReceiver extra, supplies the user's answer by calling
 * onRequestPermissionsResult directly, and checks the one EVPermissionInfo reported under
 * "camera_permission_info". The cases cover an already-held permission, a grant, a denial with and
 * without a rationale, and leaving through the home button.
 */
package com.midator.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.os.ResultReceiver;

import com.midator.R;
import com.midator.evserviceinterface.constants.EVPermissionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private final List<EVPermissionInfo> reported = new ArrayList<>();
    private ResultReceiver receiver;

    @Before
    public void setUp() {
        // With no Handler, a local send calls onReceiveResult on the sending thread, so each
        // report lands in reported before the activity call returns. Any result code other than 1
        // fails the test.
        receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                assertEquals(1, resultCode);
                reported.add(resultData.getParcelable("camera_permission_info"));
            }
        };
    }

    private PermissionActivity create() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class);
        intent.putExtra("result_receiver", receiver);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent);
        // Only onCreate runs; both the permission request and the finish for an already-held
        // permission happen there.
        return controller.create().get();
    }

    private void answer(PermissionActivity activity, int grant) {
        activity.onRequestPermissionsResult(PermissionActivity.kREQUEST_CODE_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{grant});
    }

    /**
     * Asserting exactly one report also catches a duplicate report.
     */
    private EVPermissionInfo.Approval approval() {
        assertEquals(1, reported.size());
        return reported.get(0).getApproval();
    }

    @Test
    public void permissionAlreadyHeld() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionActivity activity = create();
        assertTrue(activity.isFinishing());
        assertEquals(EVPermissionInfo.Approval.GRANTED, approval());
    }

    @Test
    public void permissionGranted() {
        PermissionActivity activity = create();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is reported until the answer arrives.
        assertTrue(reported.isEmpty());

        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(EVPermissionInfo.Approval.GRANTED, approval());
    }

    @Test
    public void permissionDeniedShowsTheRationaleOnce() {
        PermissionActivity activity = create();
        // Set after creation but before the denial, which is when the activity shows or skips the
        // rationale.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        answer(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.camera_rationale_message), shadowOf(dialog).getMessage().toString());
        // While the dialog is up, the report waits for the user's click.
        assertTrue(reported.isEmpty());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EVPermissionInfo.Approval.DENIED, approval());
        assertEquals(activity.getString(R.string.camera_rationale_message), reported.get(0).getRationale());

        // Once shown, a later denial is reported at once.
        reported.clear();
        // A new activity's denial is reported at once, and the latest dialog is still the old one,
        // so the record that the rationale was shown outlives the activity instance.
        answer(create(), PackageManager.PERMISSION_DENIED);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(EVPermissionInfo.Approval.DENIED, approval());
    }

    @Test
    public void permissionRevoked() {
        // Without the rationale flag set, a denial counts as REVOKED rather than DENIED.
        answer(create(), PackageManager.PERMISSION_DENIED);
        assertEquals(EVPermissionInfo.Approval.REVOKED, approval());
    }

    @Test
    public void homeButtonReportsUnknown() {
        // Android sends the close-system-dialogs broadcast when home is pressed; the activity then
        // reports UNKNOWN once the looper runs.
        create().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EVPermissionInfo.Approval.UNKNOWN, approval());
    }
}
