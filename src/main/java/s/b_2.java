package s;

import android.app.Activity;

/**
 * Permission requests. The answer comes back through the activity's onRequestPermissionsResult
 * with the same request code.
 */
public final class b_2 {

    public static void c(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
