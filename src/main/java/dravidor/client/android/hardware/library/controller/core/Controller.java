/*
 * Per-request handle shared between the worker thread and the main thread. The volatile fields let
 * a cancel or listener change made on one thread be seen by the checks and callbacks on the other.
 * Cancelling is one-way; nothing sets mCancel back to false.
 */
package dravidor.client.android.hardware.library.controller.core;

import java.util.concurrent.atomic.AtomicLong;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.http.HttpProtocolFactory;

/**
 * Handle of one asynchronous request. The tag is unique per Controller and is also the HTTP
 * request tag, so cancelling drops the listener and cancels the tagged HTTP calls.
 */
public class Controller {

    /**
     * Shared across all Controllers, so tags read Controller-1, Controller-2 and so on for the
     * life of the process.
     */
    private static final AtomicLong sCount = new AtomicLong();

    private final String mTag = "Controller-" + sCount.incrementAndGet();
    private volatile Listener<?> mListener;
    private volatile boolean mCancel;

    public Controller(Account account, Listener<?> listener) {
        mListener = listener;
    }

    public String getTag() {
        return mTag;
    }

    public Listener<?> getListener() {
        return mListener;
    }

    public void setListener(Listener<?> listener) {
        mListener = listener;
    }

    public boolean isCancel() {
        return mCancel;
    }

    public void cancelController() {
        // The flag is set before the listener is cleared, so a callback running in between already
        // gets null from getListener.
        mCancel = true;
        mListener = null;
        try {
            HttpProtocolFactory.getInstance().cancelRequest(mTag);
        } catch (Exception e) {
            // nothing was sent yet
        }
    }
}
