/*
 * Answers whether a home-screen shortcut is already present, using one of two paths chosen by API
 * level. From Android 8 it only matches the title against this app's pinned shortcut labels.
 * Before that it finds the default launcher's settings provider and queries its favorites table by
 * title and target class. Any failure on the older path, from a missing provider to a refused
 * query, reads as false.
 */
package callara.client.android.utils.shortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

/**
 * Checks whether a home-screen shortcut exists: the app's pinned shortcuts on Android 8+, the
 * default launcher's favorites table before that (needs that launcher's READ_SETTINGS permission).
 */
public class ShortcutSuperUtils {

    private ShortcutSuperUtils() {
    }

    /**
     * True when a shortcut with this title (and, before Android 8, this intent's target) exists;
     * false when it cannot be told.
     */
    public static boolean isShortCutExist(Context context, String title, Intent intent) {
        // The intent plays no part on this path; only an exact, case-sensitive label match counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return isPinned(context, title);
        }
        String authority = getLauncherAuthority(context);
        if (authority == null) {
            return false;
        }
        // intent must be non-null here, since this line runs outside the try. Without a component
        // the pattern becomes %%, which matches any intent, so only the title decides.
        String target = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        Cursor cursor = null;
        try {
            // In LIKE, any % or _ in the class name acts as a wildcard. A missing READ_SETTINGS
            // grant surfaces as a SecurityException, which is caught below.
            cursor = context.getContentResolver().query(
                    Uri.parse("content://" + authority + "/favorites?notify=true"),
                    new String[]{"title"}, "title=? and intent like ?",
                    new String[]{title, "%" + target + "%"}, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static boolean isPinned(Context context, String title) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager != null) {
            // getPinnedShortcuts lists only the calling app's pinned shortcuts.
            for (ShortcutInfo info : manager.getPinnedShortcuts()) {
                if (info.getShortLabel() != null && info.getShortLabel().toString().equals(title)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Authority of the default launcher's settings provider, or null.
     */
    private static String getLauncherAuthority(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY asks for the home activity the system would launch by default.
        ResolveInfo resolve = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolve == null || resolve.activityInfo == null) {
            return null;
        }
        try {
            PackageInfo info = pm.getPackageInfo(resolve.activityInfo.packageName, PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    // The first provider whose read permission ends in .READ_SETTINGS is taken, in
                    // the order the package reports its providers.
                    if (provider.readPermission != null && provider.readPermission.endsWith(".READ_SETTINGS")) {
                        return provider.authority;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return null;
    }
}
