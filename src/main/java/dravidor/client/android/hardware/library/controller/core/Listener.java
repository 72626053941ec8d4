/*
 * A request gets onStart first. On the data path with readCache, one of the two cache callbacks
 * comes next. Then comes onNext at most once and onComplete, or onError instead of both.
 */
package dravidor.client.android.hardware.library.controller.core;

import callara.client.android.exception.ClientException;

/**
 * Callbacks of a Controller, delivered on the main thread by BaseControllers. Every method is a
 * no-op, so callers override only what they need.
 */
public class Listener<T> {

    public void onStart(Controller controller) {
    }

    public void onNext(Controller controller, T result) {
    }

    public void onError(Controller controller, ClientException error) {
    }

    public void onComplete(Controller controller) {
    }

    public void onCacheComplete(Controller controller, T cache) {
    }

    public void onCacheFail(Controller controller) {
    }
}
