/*
 * Stateless static helpers for process, locale, package and platform checks. getCurProcessName
 * tries the ActivityManager list first and reads the process command line only when that gives no
 * match.
 */
package callara.client.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AndroidUtils {

    private AndroidUtils() {
    }

    /**
     * Name of the current process, e.g. "pkg" or "pkg:message"; null if unknown.
     */
    public static String getCurProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Either the service or the running-process list may be missing; both lead to the file
        // fallback.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            byte[] buffer = new byte[256];
            // read returns -1 for an empty file, so the scan loop does not run and the method
            // returns null.
            int length = in.read(buffer);
            int end = 0;
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return end > 0 ? new String(buffer, 0, end, "UTF-8") : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Locale of the app's current configuration.
     */
    @SuppressWarnings("deprecation")
    public static Locale getLanguage(Context context) {
        // Uses the deprecated single-locale field, hence the suppression; a null value falls back
        // to the JVM default.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null ? locale : Locale.getDefault();
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app looks up its own package, so a missing one is treated as an impossible state
            // and rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android release, e.g. "9".
     */
    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean hasJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True for a CJK ideograph or CJK punctuation / full-width form.
     */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        // GENERAL_PUNCTUATION is included as well, so marks from that block, such as curly quotes,
        // also count.
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    public static boolean isMainThread() {
        // The same main-looper comparison that ToastUtils uses to decide whether to post.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
