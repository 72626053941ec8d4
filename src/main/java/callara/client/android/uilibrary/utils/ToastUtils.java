/*
 * Shows toasts from any thread. show checks the text and switches to the application context. It
 * then either shows the toast directly on the main thread or posts the same call to a main-looper
 * Handler.
 */
package callara.client.android.uilibrary.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Shows toasts with the application context; calls from other threads are posted to the main
 * thread. Empty texts show nothing.
 */
public class ToastUtils {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, final CharSequence text, final int duration) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // Falls back to the given context only when it has no application context; the posted
        // lambda captures this value, not the caller's context.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, duration).show();
        } else {
            sMainHandler.post(() -> Toast.makeText(app, text, duration).show());
        }
    }
}
