/*
 * Thin front for logcat: each level has a printf-style overload and an object overload, and both
 * end in print, which picks the tag and the logging call. A call with only a String message, such
 * as d(tag, "text"), binds to the object overload because Java prefers the non-varargs match, so
 * the text goes through String.valueOf unchanged.
 */
package callara.client.android.utils.log;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Writes to logcat. A null tag uses DEFAULT_TAG; a message with arguments goes through
 * String.format; an object is printed with String.valueOf (arrays element by element).
 */
public class LogHelper {

    public static final String DEFAULT_TAG = "callara";

    private LogHelper() {
    }

    public static void v(String tag, String msg, Object... args) {
        print(Log.VERBOSE, tag, format(msg, args));
    }

    public static void v(String tag, Object object) {
        print(Log.VERBOSE, tag, toString(object));
    }

    public static void d(String tag, String msg, Object... args) {
        print(Log.DEBUG, tag, format(msg, args));
    }

    public static void d(String tag, Object object) {
        print(Log.DEBUG, tag, toString(object));
    }

    public static void i(String tag, String msg, Object... args) {
        print(Log.INFO, tag, format(msg, args));
    }

    public static void i(String tag, Object object) {
        print(Log.INFO, tag, toString(object));
    }

    public static void w(String tag, String msg, Object... args) {
        print(Log.WARN, tag, format(msg, args));
    }

    public static void w(String tag, Object object) {
        print(Log.WARN, tag, toString(object));
    }

    public static void e(String tag, String msg, Object... args) {
        print(Log.ERROR, tag, format(msg, args));
    }

    public static void e(String tag, Object object) {
        print(Log.ERROR, tag, toString(object));
    }

    public static void wtf(String tag, String msg, Object... args) {
        print(Log.ASSERT, tag, format(msg, args));
    }

    public static void wtf(String tag, Object object) {
        print(Log.ASSERT, tag, toString(object));
    }

    /**
     * Pretty-prints a JSON object or array; other text is logged as it is.
     */
    public static void json(String tag, String json) {
        String text = String.valueOf(json);
        try {
            // The text is trimmed only to detect and parse JSON; on a parse error the untrimmed
            // original is logged.
            String trimmed = json == null ? "" : json.trim();
            if (trimmed.startsWith("{")) {
                text = new JSONObject(trimmed).toString(4);
            } else if (trimmed.startsWith("[")) {
                text = new JSONArray(trimmed).toString(4);
            }
        } catch (JSONException e) {
            text = json;
        }
        print(Log.DEBUG, tag, text);
    }

    private static String format(String msg, Object... args) {
        // Without arguments the message is not formatted, so "100%" logs as written and a null
        // message logs "null".
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            // Extra arguments with no matching specifier are ignored, so a Throwable passed here
            // adds nothing to the text.
            return String.format(msg, args);
        } catch (RuntimeException e) {
            // A bad pattern falls back to the raw text: "%d items" with "x" logs "%d items [x]".
            return msg + " " + Arrays.toString(args);
        }
    }

    private static String toString(Object object) {
        // Only Object arrays are expanded, nested ones included; a primitive array such as int[]
        // falls through to String.valueOf.
        if (object instanceof Object[]) {
            return Arrays.deepToString((Object[]) object);
        } else if (object instanceof Throwable) {
            return Log.getStackTraceString((Throwable) object);
        }
        return String.valueOf(object);
    }

    private static void print(int priority, String tag, String msg) {
        // TextUtils.isEmpty covers null and ""; a whitespace-only tag is kept.
        tag = TextUtils.isEmpty(tag) ? DEFAULT_TAG : tag;
        if (priority == Log.ASSERT) {
            // ASSERT goes through Log.wtf, so the system's what-a-terrible-failure handling
            // applies, not just a plain log line.
            Log.wtf(tag, msg);
        } else {
            Log.println(priority, tag, msg);
        }
    }
}
