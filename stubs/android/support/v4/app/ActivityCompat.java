/*
 * Stand-in for ActivityCompat of Google's Android support library, which the package registries
 * here do not serve. Only the members this project calls, each handing on to the platform.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Always calls the platform method, which exists only from API 23; the library class handles
     * older versions itself.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
