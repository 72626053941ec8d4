/*
 * Process-wide pool that runs tasks concurrently, either at once or after a delay, on daemon
 * threads that are created as tasks arrive, up to a fixed count.
 */
package callara.client.android.utils.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks in parallel on a pool of background threads.
 */
public class AsyncExecutor implements Executor {

    private static final AsyncExecutor INSTANCE = new AsyncExecutor();

    private final ScheduledExecutorService mExecutor;

    private AsyncExecutor() {
        // At least four threads, otherwise twice the cores: 2 cores give 4 and 8 cores give 16.
        // The scheduled pool never grows past this.
        int size = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);
        mExecutor = new ScheduledThreadPoolExecutor(size, newThreadFactory("async"));
    }

    public static AsyncExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        // The scheduled pool wraps each task in a future, so an exception a task throws stays in
        // that unseen future and never reaches the thread.
        mExecutor.execute(runnable);
    }

    public void executeDelayed(Runnable runnable, long delayMillis) {
        mExecutor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Daemon threads named "name-N".
     */
    static ThreadFactory newThreadFactory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM from exiting; the counter starts at 1, giving
                // "async-1", "async-2" and so on.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
