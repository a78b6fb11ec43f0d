package t;

import android.content.Context;

/**
 * Permission checks. Returns 0 (PackageManager.PERMISSION_GRANTED) when the permission is held.
 */
public final class d {

    public static int b(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
