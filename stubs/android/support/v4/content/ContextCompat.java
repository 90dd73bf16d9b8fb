/*
 * Stand-in for ContextCompat of Google's Android support library, which the package registries
 * here do not serve. Only the member this project calls, handing on to the platform.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Needs API 23, unlike the library class, which checks through checkPermission on older
     * versions.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
