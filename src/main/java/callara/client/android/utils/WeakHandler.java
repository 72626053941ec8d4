/*
 * Posts delayed runnables through a Handler and keeps the only strong references in its own list.
 * The queued wrapper holds just weak references to the runnable and to that list. When it fires,
 * it runs the task only if it can still remove the task from the list, so clearing the list, or
 * losing this object, cancels the task even though its message stays queued.
 */
package callara.client.android.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handler on the creating thread's looper whose message queue holds posted runnables only weakly:
 * the strong references stay in this object, so once its owner is gone the pending runnables
 * (and what they reference) can be collected.
 */
public class WeakHandler {

    /**
     * new Handler() binds to the looper of the constructing thread, so this must be created on a
     * thread that has one.
     */
    private final Handler mHandler = new Handler();
    private final List<Runnable> mRunnables = Collections.synchronizedList(new ArrayList<Runnable>());

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // Posting the same runnable twice adds it twice, and each firing removes one copy.
        mRunnables.add(runnable);
        return mHandler.postDelayed(new WeakRunnable(runnable, mRunnables), delayMillis);
    }

    /**
     * With a null token, removes every pending runnable and message.
     */
    public void removeCallbacksAndMessages(Object token) {
        mHandler.removeCallbacksAndMessages(token);
        // A non-null token removes only the matching messages and leaves the list as it is.
        if (token == null) {
            mRunnables.clear();
        }
    }

    private static class WeakRunnable implements Runnable {
        private final WeakReference<Runnable> mRunnable;
        private final WeakReference<List<Runnable>> mOwner;

        WeakRunnable(Runnable runnable, List<Runnable> owner) {
            mRunnable = new WeakReference<Runnable>(runnable);
            mOwner = new WeakReference<List<Runnable>>(owner);
        }

        @Override
        public void run() {
            Runnable runnable = mRunnable.get();
            List<Runnable> owner = mOwner.get();
            // A successful remove marks the task as still wanted, and it drops the strong
            // reference before the task runs.
            if (runnable != null && owner != null && owner.remove(runnable)) {
                runnable.run();
            }
        }
    }
}
