/*
 * Stand-in for the Android support library's ActivityCompat (not served by the registries here):
 * the two calls this app makes, handed on to the platform's own permission check and request.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support class, this stub has no fallback below API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
