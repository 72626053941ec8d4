/*
 * Process-wide serial queue whose single thread, "queue-default", starts when the class is first
 * used and is never stopped.
 */
package callara.client.android.utils.executor;

/**
 * Serial background queue: tasks run in order on one thread.
 */
public class AsyncQueueExecutor extends SerialExecutor {

    private static final AsyncQueueExecutor INSTANCE = new AsyncQueueExecutor();

    private AsyncQueueExecutor() {
        super("queue-default");
    }

    public static AsyncQueueExecutor getInstance() {
        return INSTANCE;
    }
}
