package com.midator.utility;

import android.content.Context;
import android.util.Log;

import com.midator.core.EVSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Static utility class.
 */
public final class EVUtility {
    // Class constants
    private static final String TAG = EVUtility.class.getSimpleName();

    /**
     * Checks for MidaTor compliance.
     * @param context {@link Context} object of the caller's execution context.
     * @return A {@link List} of {@link String} objects describing the compliance issues, if any.
     *          Empty if there are no issues.
     */
    public static List<String> getComplianceIssues(Context context) {
        // A new list is built on every call, so callers may change it freely.
        ArrayList<String> restrictedIssues = new ArrayList<>();

        // Restricted mode is currently the only condition reported. When it is off, the returned
        // list is empty.
        if(EVSettings.getBoolean(EVSettings.restricted_mode)) {
            // MidaTor security mode.
            String msg = "MidaTor Restricted Mode is ON.";
            Log.w(TAG, msg);
            restrictedIssues.add(msg);
        }//if()

        return restrictedIssues;
    }//getComplianceIssues()
}//EVUtility
