/*
 * Sends every handled throwable to LogHelper.e under one fixed tag, so caught errors from anywhere
 * can be found together in the log.
 */
package callara.client.android.utils;

import callara.client.android.utils.log.LogHelper;

/**
 * Records caught exceptions. The crash-report service is not part of this build, so they go to
 * the local log only.
 */
public class BuglyLogUtils {

    private static final String TAG = "CatchedException";

    private BuglyLogUtils() {
    }

    public static void postCatchedException(Throwable throwable) {
        LogHelper.e(TAG, throwable);
    }
}
