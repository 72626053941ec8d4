/*
 * Asks for a home-screen shortcut that opens actionIntent, choosing the mechanism by API level;
 * neither path reports whether a shortcut was actually added.
 */
package callara.client.android.utils.shortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

/**
 * Puts a shortcut on the home screen: through ShortcutManager on Android 8+, through the
 * launcher's INSTALL_SHORTCUT broadcast before that.
 */
public class ShortcutUtils {

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private ShortcutUtils() {
    }

    /**
     * allowRepeat lets older launchers add a second shortcut of the same name.
     */
    public static void addShortcut(Context context, Intent actionIntent, String name, boolean allowRepeat, Bitmap icon) {
        // From Android 8 allowRepeat is unused, and the name serves as both the shortcut id and
        // its label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestPinShortcut(context, actionIntent, name, icon);
            return;
        }
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        // These extras are read by the launcher that receives the broadcast; the icon bitmap
        // travels inside the intent.
        shortcut.putExtra("duplicate", allowRepeat);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, actionIntent);
        context.sendBroadcast(shortcut);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void requestPinShortcut(Context context, Intent actionIntent, String name, Bitmap icon) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        // When pinning is unsupported, nothing happens and no error is raised.
        if (manager != null && manager.isRequestPinShortcutSupported()) {
            // The builder or the Icon call throws unless name is non-empty, actionIntent has an
            // action set and icon is non-null.
            ShortcutInfo info = new ShortcutInfo.Builder(context, name)
                    .setShortLabel(name)
                    .setIcon(Icon.createWithBitmap(icon))
                    .setIntent(actionIntent)
                    .build();
            // With a null callback the app is not told whether the user accepts the pin request.
            manager.requestPinShortcut(info, null);
        }
    }
}
