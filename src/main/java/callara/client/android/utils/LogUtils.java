/*
 * A static facade that forwards every log level and JSON call to LogHelper unchanged. Each level
 * has a family of overloads that take an explicit tag, and a family that passes a null tag.
 */
package callara.client.android.utils;

import callara.client.android.utils.log.LogHelper;

public class LogUtils {

    /**
     * The message and varargs are handed to LogHelper as they are, and LogHelper does the
     * formatting.
     */
    public static void v(String tag, String msg, Object... args) {
        LogHelper.v(tag, msg, args);
    }
    
    /**
     * Takes any object instead of a format string.
     */
    public static void v(String tag, Object object) {
        LogHelper.v(tag, object);
    }

    public static void d(String tag, String msg, Object... args) {
        LogHelper.d(tag, msg, args);
    }
    
    public static void d(String tag, Object object) {
        LogHelper.d(tag, object);
    }

    public static void i(String tag, String msg, Object... args) {
        LogHelper.i(tag, msg, args);
    }
    
    public static void i(String tag, Object object) {
        LogHelper.i(tag, object);
    }

    public static void w(String tag, String msg, Object... args) {
        LogHelper.w(tag, msg, args);
    }
    
    public static void w(String tag, Object object) {
        LogHelper.w(tag, object);
    }

    public static void e(String tag, String msg, Object... args) {
        LogHelper.e(tag, msg, args);
    }
    
    public static void e(String tag, Object object) {
        LogHelper.e(tag, object);
    }

    public static void wtf(String tag, String msg, Object... args) {
        LogHelper.wtf(tag, msg, args);
    }
    
    public static void wtf(String tag, Object object) {
        LogHelper.wtf(tag, object);
    }

    /**
     * Takes a raw JSON string for LogHelper to log.
     */
    public static void json(String tag, String json) {
        LogHelper.json(tag, json);
    }

    // 默认tag
    public static void v(String msg, Object... args) {
        // Overload choice matters here. v("a") binds to v(Object), not to this method, because the
        // fixed-arity overload wins. v("a", "b") binds to v(String tag, Object object), so "a"
        // becomes the tag. To reach this method with a single format argument, pass a non-String
        // first argument list, or use the tagged form.
        LogHelper.v(null, msg, args);
    }

    public static void v(Object object) {
        LogHelper.v(null, object);
    }

    public static void d(String msg, Object... args) {
        LogHelper.d(null, msg, args);
    }
    
    public static void d(Object object) {
        LogHelper.d(null, object);
    }

    public static void i(String msg, Object... args) {
        LogHelper.i(null, msg, args);
    }
    
    public static void i(Object object) {
        LogHelper.i(null, object);
    }

    public static void w(String msg, Object... args) {
        LogHelper.w(null, msg, args);
    }
    
    public static void w(Object object) {
        LogHelper.w(null, object);
    }

    public static void e(String msg, Object... args) {
        LogHelper.e(null, msg, args);
    }
    
    public static void e(Object object) {
        LogHelper.e(null, object);
    }

    public static void wtf(String msg, Object... args) {
        LogHelper.wtf(null, msg, args);
    }
    
    public static void wtf(Object object) {
        LogHelper.wtf(null, object);
    }

    public static void json(String json) {
        LogHelper.json(null, json);
    }

}
