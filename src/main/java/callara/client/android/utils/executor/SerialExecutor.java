/*
 * Each instance owns one HandlerThread, and tasks posted through its Handler run one at a time in
 * posting order, subject to their delays.
 */
package callara.client.android.utils.executor;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs tasks one after another, in order, on a single background thread of its own.
 */
class SerialExecutor {

    private final Handler mHandler;

    SerialExecutor(String name) {
        HandlerThread thread = new HandlerThread(name);
        // The thread must be started first, because getLooper waits until the thread's looper
        // exists.
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public void execute(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void executeDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }
}
