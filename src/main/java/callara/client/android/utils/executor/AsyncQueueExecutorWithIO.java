/*
 * Its own serial queue on the thread "queue-io", apart from the other queues, so its tasks never
 * wait behind theirs.
 */
package callara.client.android.utils.executor;

/**
 * Serial background queue for IO work: tasks run in order on one thread.
 */
public class AsyncQueueExecutorWithIO extends SerialExecutor {

    private static final AsyncQueueExecutorWithIO INSTANCE = new AsyncQueueExecutorWithIO();

    private AsyncQueueExecutorWithIO() {
        super("queue-io");
    }

    public static AsyncQueueExecutorWithIO getInstance() {
        return INSTANCE;
    }
}
