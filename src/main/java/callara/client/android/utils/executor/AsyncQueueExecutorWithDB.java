/*
 * Its own serial queue on the thread "queue-db", apart from the other queues, so its tasks never
 * wait behind theirs.
 */
package callara.client.android.utils.executor;

/**
 * Serial background queue for DB work: tasks run in order on one thread.
 */
public class AsyncQueueExecutorWithDB extends SerialExecutor {

    private static final AsyncQueueExecutorWithDB INSTANCE = new AsyncQueueExecutorWithDB();

    private AsyncQueueExecutorWithDB() {
        super("queue-db");
    }

    public static AsyncQueueExecutorWithDB getInstance() {
        return INSTANCE;
    }
}
