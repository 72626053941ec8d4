/*
 * Keeps one boolean per feature name and version in a private preferences file; a missing entry
 * reads as true, so each new version starts as a first open.
 */
package callara.client.android.utils;

import android.content.Context;

/**
 * Remembers, per feature name and app version, whether that version has been opened yet.
 */
public class ClientUtils {

    private static final String PREFERENCES = "client_first_open";

    private ClientUtils() {
    }

    /**
     * True until setFirstOpenAppVersion(.., false) is called for the same name and version.
     */
    public static boolean isFirstOpenAppVersion(Context context, String name, int version) {
        // The key joins name and version, so "guide" and 12 give "guide_12" and each version has
        // its own flag.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(name + "_" + version, true);
    }

    public static void setFirstOpenAppVersion(Context context, String name, int version, boolean isFirst) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(name + "_" + version, isFirst).apply();
    }
}
