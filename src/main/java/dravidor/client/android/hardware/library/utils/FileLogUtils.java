/*
 * Wraps one static JLog Logger. init must run before any logging call. Until then sJLog is null,
 * and each wrapper catches the resulting NullPointerException and prints it to stderr, so nothing
 * is logged and nothing is thrown. Each wtf and e overload passes its arguments to the matching
 * Logger overload and swallows any Exception from it, so a logging call never fails its caller.
 */
package dravidor.client.android.hardware.library.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.jiongbull.jlog.Logger;
import com.jiongbull.jlog.storage.disk.DiskConfigs;
import com.jiongbull.jlog.storage.disk.DiskStorage;

import java.util.ArrayList;
import java.util.List;

public class FileLogUtils {
    /**
     * Shared Logger, assigned only in init. Calling init again replaces it for every later call.
     */
    private static Logger sJLog;
    public static final String TAG_HTTP = "HTTP--->";
    public static final String TAG_ACTIVITYLIFE = "ACTIVITYLIFE--->";
    public static final String TAG_WEBVIEW = "WEBVIEW--->";
    public static final String TAG_OTHER = "OTHER--->";

    private FileLogUtils() {
    }


    /**
     * isDebug is passed to setDebug, and configTagPrefix becomes the log file prefix. File writing
     * is always on, whatever isDebug is.
     */
    public static void init(Context ctx,boolean isDebug, String configTagPrefix){

        List<String> logLevels = new ArrayList<>();
        logLevels.add("ERROR");  // levels written to file
        logLevels.add("WTF");
        logLevels.add("VERBOSE");
        logLevels.add("DEBUG");
        logLevels.add("INFO");
        logLevels.add("JSON");
        logLevels.add("WARN");
        // 2 * 1024 * 1024 = 2,097,152 bytes of capacity for the DiskStorage handed to the Logger
        // below.
        DiskConfigs diskConfigs = DiskConfigs.Builder.newBuilder()
                .setCapacity(2 * 1024 * 1024)  // 2M
                .build();
        // Logs go under the directory ychwlog with the given prefix. The fixed zone offset of 8 *
        // 3600 * 1000 = 28,800,000 ms stamps times at UTC+8 in the yyyy-MM-dd HH:mm:ss format.
        sJLog = Logger.Builder.newBuilder(ctx,"jlog")
                .setDebug(isDebug)
                .setWriteToFile(true)
                .setLogDir("ychwlog")
                .setLogPrefix(configTagPrefix)
                .setLogSegment(2)
                .setLogLevelsForFile(logLevels)
                .setZoneOffset(8 * 3600 * 1000)   // zone offset in millis
                .setTimeFormat("yyyy-MM-dd HH:mm:ss")
                .setPackagedLevel(1)
                .setStorage(new DiskStorage(diskConfigs))
                .build();
    }

    /**
     * @param tag    log tag
     * @param throwable   throwable for detailed stackTrace
     * @param msg    log message
     */
    public static void wtf(String tag, Throwable throwable, String msg){
        // Catching Exception also covers a null sJLog before init. Errors are not caught and still
        // propagate.
        try {
            sJLog.wtf(tag, throwable, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void wtf(Throwable throwable, String msg) {
        try {
            sJLog.wtf(throwable, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void wtf(String tag, @NonNull String msg) {
        try {
            sJLog.wtf(tag, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void wtf(@NonNull String msg) {
        try {
            sJLog.wtf(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void wtf(String tag, @NonNull Throwable throwable) {
        try {
            sJLog.wtf(tag, throwable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void wtf(@NonNull Throwable throwable) {
        try {
            sJLog.wtf(throwable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * ERROR-level wrappers that mirror the six wtf overloads one for one, with the same
     * catch-and-print handling.
     */
    public static void e(String tag, Throwable throwable, String msg) {
        try {
            sJLog.e(tag, throwable, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void e(Throwable throwable, String msg) {
        try {
            sJLog.e(throwable, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void e(String tag, @NonNull String msg) {
        try {
            sJLog.e(tag,msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void e(@NonNull String msg) {
        try {
            sJLog.e(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void e(String tag, @NonNull Throwable throwable) {
        try {
            sJLog.e(tag, throwable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void e(@NonNull Throwable throwable) {
        try {
            sJLog.e(throwable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




}
