/*
 * Process-wide executor that queues tasks on the main looper, so callers on any thread can hand
 * work to the UI thread.
 */
package callara.client.android.utils.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the main (UI) thread.
 */
public class MainThreadExecutor implements Executor {

    private static final MainThreadExecutor INSTANCE = new MainThreadExecutor();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MainThreadExecutor() {
    }

    public static MainThreadExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        // The task is always queued, even when this is called on the main thread, so it runs after
        // the current main-thread work returns.
        mHandler.post(runnable);
    }

    public void executeDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }
}
