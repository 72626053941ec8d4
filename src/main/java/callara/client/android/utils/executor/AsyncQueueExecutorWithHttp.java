/*
 * Its own serial queue on the thread "queue-http", apart from the other queues, so its tasks never
 * wait behind theirs.
 */
package callara.client.android.utils.executor;

/**
 * Serial background queue for Http work: tasks run in order on one thread.
 */
public class AsyncQueueExecutorWithHttp extends SerialExecutor {

    private static final AsyncQueueExecutorWithHttp INSTANCE = new AsyncQueueExecutorWithHttp();

    private AsyncQueueExecutorWithHttp() {
        super("queue-http");
    }

    public static AsyncQueueExecutorWithHttp getInstance() {
        return INSTANCE;
    }
}
