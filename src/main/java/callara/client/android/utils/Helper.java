/*
 * Stand-alone helpers for activity state, big-endian int and byte conversion, screen shape, color
 * and MAC parsing, file names, the WebView cache, telephony and the clipboard. Each method works
 * only on its arguments and system services; none share state.
 */
package callara.client.android.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.util.Locale;

public class Helper {

    private Helper() {
    }

    /**
     * True for a null activity, one that is finishing, or (API 17+) one already destroyed.
     */
    public static boolean isDestroyedActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        // isDestroyed exists from API 17 on; below that level only the finishing check above
        // applies.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    /**
     * Big-endian int from the first 4 bytes.
     */
    public static int bytes2Int(byte[] bytes) {
        // Needs at least four bytes, else ArrayIndexOutOfBoundsException; masking with 0xFF keeps
        // sign bits out, so {0, 0, 1, 2} gives 258 and {-1, -1, -1, -1} gives -1.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8)
                | (bytes[3] & 0xFF);
    }

    /**
     * Big-endian: [0] holds the highest byte.
     */
    public static byte[] int2Bytes(int value) {
        // Each cast keeps the low eight bits of its shift, so 258 gives {0, 0, 1, 2}, the reverse
        // of bytes2Int.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * True for an elongated ("full screen", 18:9 or taller) display.
     */
    public static boolean isFullScreen() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        // Comparing the long side to the short side makes orientation irrelevant: 1080x2160 gives
        // 2.0 and passes, 1080x1920 gives about 1.78 and fails, and a zero side gives false.
        return shortSide > 0 && (float) longSide / shortSide >= 1.9f;
    }

    /**
     * Parses "#RRGGBB" / "#AARRGGBB" (or the same without "#"); defColor when that fails.
     */
    public static int parseColor(String color, int defColor) {
        if (color == null || color.trim().isEmpty()) {
            return defColor;
        }
        String text = color.trim();
        try {
            // Color.parseColor throws IllegalArgumentException on text it cannot read, so "zz" or
            // "12345" falls back to defColor.
            return Color.parseColor(text.startsWith("#") ? text : "#" + text);
        } catch (IllegalArgumentException e) {
            return defColor;
        }
    }

    /**
     * Colon form of a MAC address, upper case: "aabbccddeeff" gives "AA:BB:CC:DD:EE:FF".
     */
    public static String getMac(String mac) {
        String trim = getTrimMac(mac);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < trim.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            // The min keeps an odd tail whole, so "ABC" gives "AB:C"; null or empty input gives
            // "".
            sb.append(trim, i, Math.min(i + 2, trim.length()));
        }
        return sb.toString();
    }

    /**
     * MAC address without separators, upper case: "aa:bb:cc:dd:ee:ff" gives "AABBCCDDEEFF".
     */
    public static String getTrimMac(String mac) {
        return mac == null ? "" : mac.replace(":", "").replace("-", "").trim().toUpperCase(Locale.US);
    }

    /**
     * File name without its last extension: "a.b.amr" gives "a.b".
     */
    public static String getFileNameNoExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // A dot at index 0 is not taken as the start of an extension, so ".nomedia" is returned
        // unchanged, as is a name with no dot.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Drops the WebView's page cache and the WebView databases of the app.
     */
    public static void clearWebViewCache(final Activity activity) {
        // A WebView must be created on the UI thread, hence runOnUiThread; the databases below are
        // deleted on the caller's thread without waiting for that task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new WebView(activity).clearCache(true);
            }
        });
        activity.deleteDatabase("webview.db");
        activity.deleteDatabase("webviewCache.db");
    }

    /**
     * True when the device can place phone calls.
     */
    public static boolean isTelephonyEnabled(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static void setPrimaryClip(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }
}
