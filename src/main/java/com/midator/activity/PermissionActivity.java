package com.midator.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;

import com.midator.R;
import com.midator.evserviceinterface.constants.EVPermissionInfo;

/**
 * This Activity is used to obtain the runtime camera permission and report the outcome
 * through the ResultReceiver passed in the launching Intent.
 */

public class PermissionActivity extends Activity {

	/** Debugging - The logging TAG for this class. */
	public static final String TAG = PermissionActivity.class.getSimpleName();
	/** The name of the Shared Preferences data file for this Activity. */
	protected static final String SHARED_PREFERENCES = "EVService" + "-SharedPreferences";
	/*
	 * A privately scoped tag to be used as the key for reading from or writing to the saved Shared
	 * Preferences.
	 */
	private static final String RATIONALE_PREFERENCE = "Rationale";

	/** The identifier for the permission request. */
	static final int kREQUEST_CODE_BOTH = 2;
	/**
	 * These codes must match the codes handled in onRequestPermissionsResult; only the camera code
	 * is requested here.
	 */
	static final int kREQUEST_CODE_CAMERA = 3;
	static final int kREQUEST_CODE_STORAGE = 4;

	/** The result of checking if the permission to access the camera has been granted. */
	private boolean mPermissionCamera = false;
	/** The result of checking if the permission to access the storage has been granted. */
	private boolean mPermissionStorage = false;
	private EVPermissionInfo mPermissionInfo = null;

	/**
	 * Kept so the dialog's click listener can reach this Activity.
	 */
	protected Context context;

	private HomeButtonReceive mHomeButtonReceiver;

	private String mRationale;

	/**
	 * Called when the Activity is created. Will check for device OS version to determine if the
	 * camera permission must be obtained at runtime.
	 *
	 * @param savedInstanceState A Bundle object containing the activity's previous state, if any.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered before any finish() call so that onDestroy's unregister always has a matching
		// registration, including on the pre-API 23 path.
		setHomeButtonReceiver();
		context = this;

		mRationale = getResources().getString(R.string.camera_rationale_message);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

			/* The permissions needed for pre-API 23 Android devices have already been granted. */
			this.mPermissionCamera = true;
			this.mPermissionStorage = true;

			// Reports both flags as true at once; the permission info entry stays null on this
			// path.
			finish();

		} else {
			/* Android 6.0 (API 23) and above: Check if permission for Camera has been granted */
			checkPermission();
		}
	}

	/**
	 * Registers the Broadcast Receiver that listens for when the Home button is pressed.
	 */

	private void setHomeButtonReceiver() {
		mHomeButtonReceiver = new HomeButtonReceive();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		this.registerReceiver(mHomeButtonReceiver, iFilter);
	}

	/**
	 * remove the Broadcast Receiver that listens for when the Home button is pressed.
	 */
	private void unsetHomeButtonReceiver() {
		this.unregisterReceiver(mHomeButtonReceiver);
	}

	/**
	 * Defines a BroadcastReceiver to determine when the Home button is clicked, and reports the
	 * camera permission as unknown to the caller.
	 */
	public class HomeButtonReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Reports UNKNOWN but does not finish the Activity, so a later finish() sends a second
			// result with whatever state is current then.
			mPermissionInfo = new EVPermissionInfo(
				Manifest.permission.CAMERA,
				EVPermissionInfo.Required.REQUIRED,
				EVPermissionInfo.Approval.UNKNOWN,
				mRationale);
			sendResult();
		}
	}

	/**
	 * Callback received when a permissions request has been completed.
	 *
	 * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
	 * @param permissions  The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions which is either
	 *                     PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED. Never null.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
		grantResults) {
		switch (requestCode) {
			// Neither this case nor the storage case finishes or sets the permission info; only
			// the camera case ends the Activity.
			case kREQUEST_CODE_BOTH:    // Both together
				if (grantResults.length > 1) {
					mPermissionCamera = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					mPermissionStorage = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
				}
				break;

			case kREQUEST_CODE_CAMERA:  // Access to the camera only
				// An empty result array, as from an interrupted request, leaves the Activity open
				// and reports nothing.
				if (grantResults.length > 0) {
					mPermissionCamera = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					if (mPermissionCamera) {
						/**
						 * The camera permission has been granted; the camera can be accessed.
						 */
						mPermissionInfo = new EVPermissionInfo(
							Manifest.permission.CAMERA,
							EVPermissionInfo.Required.REQUIRED,
							EVPermissionInfo.Approval.GRANTED,
							mRationale);
					} else if (!mPermissionCamera && ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.CAMERA)) {

						/**
						 * If you get 'No camera permission and shouldShowRequestPermissionRationale() is true', it means
						 * the user denied the permission but didn't pick the 'Never ask again' checkbox. You can
						 * show a dialog message with information about the permission and incentives for the user to grant the permission.
						 */
						mPermissionInfo = new EVPermissionInfo(
							Manifest.permission.CAMERA,
							EVPermissionInfo.Required.REQUIRED,
							EVPermissionInfo.Approval.DENIED,
							mRationale);

						// The rationale dialog is shown at most once while the stored flag holds;
						// later denials fall through and finish immediately with DENIED.
						if (!PermissionActivity.readRationaleShown(this)) {
							showMessageOKCancel(mRationale,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Uses the Activity field because "this" here is the
										// listener.
										PermissionActivity.saveRationaleShown(context, true);
										finish();
									}
								});
							// Returns without finishing; the Activity closes, and reports, only
							// when OK is pressed. The dialog is not cancelable, so OK or Home are
							// the only ways out.
							return;
						}
					} else /*permission not granted and rationale is false*/ {
						/**
						 * If you get 'No camera permission and shouldShowRequestPermissionRationale() is false' it
						 * can mean two things:
						 *  The user denied the permission before and checked 'Never ask again' OR
						 *  The permission is denied by the device policy
						 *
						 * There is no way for you to request the permission in this case and you can only notify the user to
						 * allow the permission in settings.
						 *
						 */

						mPermissionInfo = new EVPermissionInfo(
							Manifest.permission.CAMERA,
							EVPermissionInfo.Required.REQUIRED,
							EVPermissionInfo.Approval.REVOKED,
							mRationale);
					}

					finish();
				}
				break;

			case kREQUEST_CODE_STORAGE: // Access to the storage only
				if (grantResults.length > 0) {
					mPermissionStorage = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				}
				break;
		}
	}

	/**
	 * Checks if the Camera permission is granted, and requests it from the user if it is not.
	 *
	 */
	private void checkPermission() {
		// Is the camera permission granted?
		boolean permCameraGranted = ContextCompat.checkSelfPermission
			(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

		// When the prompt is needed, the result arrives in onRequestPermissionsResult, which
		// decides when to finish.
		if (!permCameraGranted) {
			// "Prompt" the user for this Camera permission.

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, kREQUEST_CODE_CAMERA);
		} else {
			// The permission is already held, so no prompt is needed.
			mPermissionInfo = new EVPermissionInfo(
				Manifest.permission.CAMERA,
				EVPermissionInfo.Required.REQUIRED,
				EVPermissionInfo.Approval.GRANTED,
				"");
			// The Camera permission has been already granted.
			this.mPermissionCamera = permCameraGranted;
			// Sends GRANTED with an empty rationale, unlike the prompted path, which passes the
			// rationale text.
			finish();
		}
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		AlertDialog dialog = new AlertDialog.Builder
			(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
			.setMessage(message)
			.setPositiveButton("OK", okListener)
			.setCancelable(false)
			.create();
		dialog.show();
	}

	public static Boolean readRationaleShown(Context context) {

		final SharedPreferences prefs
			= context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

		return prefs.getBoolean(RATIONALE_PREFERENCE, false);
	}

	public static void saveRationaleShown(Context context, Boolean flag) {

		final SharedPreferences prefs
			= context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(RATIONALE_PREFERENCE, flag);
		editor.apply();
		editor.commit();
	}

	public void sendResult() {

		// Precondition: the launching Intent must carry a ResultReceiver under "result_receiver";
		// without one, send() is called on null and throws.
		ResultReceiver rc = getIntent().getParcelableExtra("result_receiver");

		Bundle b = new Bundle();
		b.putBoolean("camera_permission", this.mPermissionCamera);
		b.putBoolean("storage_permission", this.mPermissionStorage);
		b.putParcelable("camera_permission_info", this.mPermissionInfo);
		// Result code 1 on every report; the caller tells outcomes apart by the Bundle, not the
		// code.
		rc.send(1, b);
	}

	@Override
	public void finish() {
		// Every exit path goes through here, so the caller always gets a result before the
		// Activity closes. finish() is also what triggers the result; pending paths must not call
		// it early.
		sendResult();
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unsetHomeButtonReceiver();  // de-register broadcast receiver for the Home button
	}
}
