/*
 * Reports a handled error in two places: through BuglyLogUtils, and to the file log at WTF level
 * under a tag. The string constants are the tags callers pass in.
 */
package dravidor.client.android.hardware.library.utils;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.BuglyLogUtils;

public class ExceptionLogUtils {
    public static final String COMMON = "Common";
    public static final String LOGIN = "Login";
    public static final String REGISTER = "Register";
    public static final String THIRD_SHARE = "ThirdShare";

    /**
     * With no Throwable given, the message is wrapped in a new ClientException so there is an
     * exception to report.
     */
    public static void postCatchedException(String tag, String msg){
        BuglyLogUtils.postCatchedException(new ClientException(msg));
        FileLogUtils.wtf(tag, msg);
    }

    /**
     * The given Throwable is reported as it is. msg goes only to the file log.
     */
    public static void postCatchedException(String tag, String msg, Throwable  e){
        BuglyLogUtils.postCatchedException(e);
        FileLogUtils.wtf(tag, msg);
    }
}
