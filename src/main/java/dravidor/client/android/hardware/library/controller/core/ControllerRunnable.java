/*
 * Subclassed anonymously so BaseControllers can read T through reflection for caching. A subclass
 * whose T stays a type variable gets no cache.
 */
package dravidor.client.android.hardware.library.controller.core;

import callara.client.android.exception.ClientException;

/**
 * The work of one Controller. run() is called off the main thread; the hooks run on the same
 * thread just before the matching listener callback is posted.
 */
public abstract class ControllerRunnable<T> {

    public void onPreRun(Controller controller) {
    }

    /**
     * A null return sends no onNext but still sends onComplete; a thrown exception becomes
     * onError.
     */
    public abstract T run(Controller controller) throws Exception;

    public void onPostRun(Controller controller, T result) {
    }

    public void onPreCacheComplete(Controller controller, T cache) {
    }

    public void onPreError(Controller controller, ClientException error) {
    }
}
