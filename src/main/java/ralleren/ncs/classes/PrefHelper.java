/*
 * Stores one string under a key in the private AVLPrefsFile preferences. apply queues the disk
 * write, so the call returns first.
 */
package ralleren.ncs.classes;

import android.content.Context;

/**
 * Writes into the "AVLPrefsFile" preferences.
 */
public class PrefHelper {

    public static void set(Context context, String key, String value) {
        context.getSharedPreferences("AVLPrefsFile", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
    }
}
