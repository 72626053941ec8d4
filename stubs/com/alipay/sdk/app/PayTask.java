/*
 * STAND-IN for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android). The served SDK cannot
 * run here: without the Alipay app it opens its own H5 pay page against Alipay's servers and blocks
 * until that page answers. This stand-in pays nothing: payV2 answers null (no payment result), the
 * answer the app treats as a failed payment, unless a test set another answer with answer().
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class PayTask {
    private static Map<String, String> sAnswer;

    public PayTask(Activity activity) {
    }

    /** The result map that the next payV2 calls return (resultStatus, memo, result); null = unpaid. */
    public static synchronized void answer(Map<String, String> result) {
        sAnswer = result;
    }

    /**
     * Ignores orderInfo and showLoading, which Alipay's payV2 submits and uses to show loading.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            return sAnswer;
        }
    }
}
