/*
 * Three entry points share one pipeline. runCommandController schedules work on the AsyncExecutor.
 * runDataController may first read a cached value on the IO queue and then does the same.
 * runIOController schedules on the IO queue. Each creates a Controller, posts onStart and hands
 * the runnable to execute, which calls the runnable's hooks around run and turns the result or any
 * exception into listener callbacks. runOnMain checks cancellation when posting and getListener
 * checks it again when running, so a cancel between the two still silences the listener.
 */
package dravidor.client.android.hardware.library.controller.core;

import android.os.Looper;
import android.text.TextUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutorWithDB;
import callara.client.android.utils.executor.AsyncQueueExecutorWithIO;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.store.local.cache.CacheResult;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * Base of the controllers. Work runs on background executors; every listener callback is
 * delivered on the main thread and is dropped when the listener is null or the Controller was
 * cancelled.
 */
public class BaseControllers {

    /**
     * Runs a network command on a worker thread: onStart, then onNext with the result and
     * onComplete, or onError.
     */
    public <T> Controller runCommandController(Account account, Listener<T> listener, ControllerRunnable<T> runnable) {
        // An errorStrRes of 0 means the generic load-failure string.
        return runCommandController(account, listener, runnable, 0);
    }

    /**
     * errorStrRes, when not 0, replaces the text of errors that carry no message.
     */
    public <T> Controller runCommandController(Account account, Listener<T> listener, final ControllerRunnable<T> runnable, final int errorStrRes) {
        final Controller controller = new Controller(account, listener);
        // onStart is posted before the work is scheduled, so it always comes ahead of any result
        // callback. Called from the main thread, it even runs before this method returns.
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                execute(controller, runnable, null, null, errorStrRes);
            }
        });
        return controller;
    }

    public <T> Controller runDataController(ControllerCacheParams cacheParams, Account account, Listener<T> listener, ControllerRunnable<T> runnable) {
        return runDataController(cacheParams, account, listener, runnable, 0);
    }

    /**
     * Like runCommandController, but first delivers the cached value (onCacheComplete, or
     * onCacheFail on a miss) when cacheParams asks for it, and stores a fresh non-null result.
     * A null cacheParams means no cache.
     */
    public <T> Controller runDataController(final ControllerCacheParams cacheParams, final Account account, Listener<T> listener,
                                            final ControllerRunnable<T> runnable, final int errorStrRes) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        // Worked out even when no cache is read, since a known type is also needed to save the
        // result.
        final Type type = getResultType(runnable);
        // Without cache params, without a knowable result type, or with readCache false, no cache
        // is read and the work goes straight to the HTTP executor.
        if (cacheParams == null || type == null || !cacheParams.readCache) {
            runToAsyncThreadWithHttp(new Runnable() {
                @Override
                public void run() {
                    // The account is passed only when both cacheParams and type exist, and that is
                    // what lets execute save the result. With readCache false but saveCache true,
                    // the fresh result is still stored.
                    execute(controller, runnable, cacheParams == null || type == null ? null : account, cacheParams, errorStrRes);
                }
            });
            return controller;
        }
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                CacheResult<T> cache = null;
                // A failing cache read is printed and treated as a miss, so the fresh request
                // still runs.
                try {
                    cache = account.getHttpCacheStoreManager().getCache(type, cacheParams.keys);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A cache entry whose result is null counts as a miss and yields onCacheFail.
                if (cache != null && cache.result != null) {
                    // The hook runs on the IO queue thread before onCacheComplete is posted.
                    runnable.onPreCacheComplete(controller, cache.result);
                    callCacheComplete(controller, cache.result);
                } else {
                    callCacheFail(controller);
                }
                // The fresh run is scheduled only after the cache callback has been posted, so
                // onCacheComplete or onCacheFail is posted ahead of onNext for the same
                // Controller.
                runToAsyncThreadWithHttp(new Runnable() {
                    @Override
                    public void run() {
                        execute(controller, runnable, account, cacheParams, errorStrRes);
                    }
                });
            }
        });
        return controller;
    }

    /**
     * Runs local file or database work on the serial IO queue.
     */
    public <T> Controller runIOController(Account account, Listener<T> listener, final ControllerRunnable<T> runnable) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                execute(controller, runnable, null, null, 0);
            }
        });
        return controller;
    }

    private <T> void execute(Controller controller, ControllerRunnable<T> runnable, Account cacheAccount,
                             ControllerCacheParams cacheParams, int errorStrRes) {
        // Only a cancel before this point skips the work. A cancel during run lets it finish, and
        // only its callbacks are dropped.
        if (controller.isCancel()) {
            return;
        }
        try {
            runnable.onPreRun(controller);
            T result = runnable.run(controller);
            runnable.onPostRun(controller, result);
            // run() may return null when a cached value already answered the request.
            if (result != null) {
                // cacheAccount is non-null only on the data path with cacheParams present, so
                // cacheParams is never null here.
                if (cacheAccount != null && cacheParams.saveCache) {
                    cacheAccount.getHttpCacheStoreManager().saveCache(result, cacheParams.keys);
                }
                callNext(controller, result);
            }
            // onComplete follows even when run returned null and no onNext was sent.
            callComplete(controller);
        } catch (Exception e) {
            ClientException error;
            // A ClientException with a detail is passed on as it is. Anything else becomes a new
            // ClientException that keeps the old code (0 for other exceptions) and takes the
            // errorStrRes text or load_fail. For example, an IOException with errorStrRes 0 yields
            // code 0 and the load_fail text.
            if (e instanceof ClientException && !TextUtils.isEmpty(((ClientException) e).getDetail())) {
                error = (ClientException) e;
            } else {
                int code = e instanceof ClientException ? ((ClientException) e).getCode() : 0;
                error = new ClientException(code, PetStringUtil.getString(errorStrRes != 0 ? errorStrRes : R.string.load_fail));
            }
            // The hook sees the final error before onError is posted.
            runnable.onPreError(controller, error);
            callError(controller, error);
        }
    }

    /**
     * The T of an anonymous ControllerRunnable&lt;T&gt; subclass, or null when it can't be known.
     */
    private static Type getResultType(ControllerRunnable<?> runnable) {
        // For an anonymous new ControllerRunnable<User>() {...}, the class itself is the direct
        // subclass and its generic superclass yields User. Deeper subclasses are walked up until
        // the direct subclass of ControllerRunnable is found.
        Class<?> clazz = runnable.getClass();
        while (clazz != null && clazz.getSuperclass() != ControllerRunnable.class) {
            clazz = clazz.getSuperclass();
        }
        if (clazz != null && clazz.getGenericSuperclass() instanceof ParameterizedType) {
            Type type = ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[0];
            // A type variable is neither a Class nor a ParameterizedType, so null is returned and
            // caching is skipped. This happens when the runnable is built inside a generic method
            // with T unbound. List<User> passes as a ParameterizedType.
            return type instanceof Class || type instanceof ParameterizedType ? type : null;
        }
        return null;
    }

    public void runToAsyncThread(Runnable runnable) {
        // runToAsyncThread and runToAsyncThreadWithHttp both hand work to the same AsyncExecutor.
        AsyncExecutor.getInstance().execute(runnable);
    }

    public void runToAsyncThreadWithHttp(Runnable runnable) {
        AsyncExecutor.getInstance().execute(runnable);
    }

    public void runToAsyncCommandQueueWithIO(Runnable runnable) {
        // IO and DB work go to their own queue executors, separate from the AsyncExecutor.
        AsyncQueueExecutorWithIO.getInstance().execute(runnable);
    }

    public void runToAsyncCommandQueueWithDB(Runnable runnable) {
        AsyncQueueExecutorWithDB.getInstance().execute(runnable);
    }

    public void callStart(final Controller controller) {
        runOnMain(controller, new Runnable() {
            @Override
            public void run() {
                Listener<?> listener = getListener(controller);
                if (listener != null) {
                    listener.onStart(controller);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void callNext(final Controller controller, final Object result) {
        runOnMain(controller, new Runnable() {
            @Override
            public void run() {
                Listener<Object> listener = (Listener<Object>) getListener(controller);
                if (listener != null) {
                    listener.onNext(controller, result);
                }
            }
        });
    }

    public void callComplete(final Controller controller) {
        runOnMain(controller, new Runnable() {
            @Override
            public void run() {
                Listener<?> listener = getListener(controller);
                if (listener != null) {
                    listener.onComplete(controller);
                }
            }
        });
    }

    public void callError(final Controller controller, final ClientException error) {
        runOnMain(controller, new Runnable() {
            @Override
            public void run() {
                Listener<?> listener = getListener(controller);
                if (listener != null) {
                    listener.onError(controller, error);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void callCacheComplete(final Controller controller, final Object cache) {
        runOnMain(controller, new Runnable() {
            @Override
            public void run() {
                Listener<Object> listener = (Listener<Object>) getListener(controller);
                if (listener != null) {
                    listener.onCacheComplete(controller, cache);
                }
            }
        });
    }

    public void callCacheFail(final Controller controller) {
        runOnMain(controller, new Runnable() {
            @Override
            public void run() {
                Listener<?> listener = getListener(controller);
                if (listener != null) {
                    listener.onCacheFail(controller);
                }
            }
        });
    }

    public void callProgress(final Controller controller, final ProgressListener progressListener, final float progress) {
        // A null progress listener posts nothing. Progress is checked only against cancel, not
        // against the Controller's listener.
        if (progressListener == null) {
            return;
        }
        runOnMain(controller, new Runnable() {
            @Override
            public void run() {
                // Cancel is checked again when the runnable runs, because it may happen after
                // posting.
                if (!controller.isCancel()) {
                    progressListener.onProgress(controller, progress);
                }
            }
        });
    }

    private static Listener<?> getListener(Controller controller) {
        // Read when the callback runs, so a listener cleared by ControllerUtils or replaced
        // through setListener after posting is the one used.
        return controller == null || controller.isCancel() ? null : controller.getListener();
    }

    /**
     * Runs at once on the main thread, otherwise posts to it, so calls keep their order.
     */
    private static void runOnMain(Controller controller, Runnable runnable) {
        if (controller == null || controller.isCancel()) {
            return;
        }
        // On the main thread the callback runs inside the caller, before the caller goes on; from
        // any other thread it is posted to MainThreadExecutor.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MainThreadExecutor.getInstance().execute(runnable);
        }
    }
}
