package t;

import android.content.Context;

import java.io.File;

/**
 * The app's external files folders, one per storage volume, the primary volume first. Entries are
 * null for volumes that are not mounted.
 */
public final class a_2 {

    public static File[] b(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
