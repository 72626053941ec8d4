/*
 * start sets the running flag and hands the loop to AsyncExecutor. stop clears the flag and wakes
 * the wait, so the loop ends without sleeping out its interval. A second flag, set and cleared by
 * the two update methods, gates the upload. Both intervals are read again from HardwareManager
 * before each wait, so a changed interval applies to the next wait.
 */
package dravidor.client.android.hardware.ui.beibei.manager;

import android.content.Context;

import callara.client.android.utils.executor.AsyncExecutor;

import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.location.ClientLatLng;
import dravidor.client.android.hardware.library.location.ClientLocationStore;

/**
 * Background loop of a walk: while the walk updates pet locations, the user's last location is
 * uploaded (in millionths of a degree) every upload interval, after the initial interval.
 * Intervals are the seconds the server gave to HardwareManager.
 */
class WalkRunnable implements Runnable {
    /**
     * Used only to wait and to notify, so stop can cut a wait short.
     */
    private final Object mLock = new Object();
    private final HardwareManager.HardwareManagerCallback mCallback;
    private volatile boolean mRunning;
    private volatile boolean mUpdating;

    /**
     * context is only checked for null; it is not kept.
     */
    WalkRunnable(Context context, HardwareManager.HardwareManagerCallback callback) {
        if (context == null || callback == null) {
            throw new IllegalArgumentException("context is null or callback is null");
        }
        mCallback = callback;
    }

    void start() {
        mRunning = true;
        AsyncExecutor.getInstance().execute(this);
    }

    void stop() {
        mRunning = false;
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    void startUpdatePetLocationWithWalk() {
        mUpdating = true;
    }

    void stopUpdatePetLocationWithWalk() {
        mUpdating = false;
    }

    private void waitSeconds(int seconds) throws InterruptedException {
        synchronized (mLock) {
            if (mRunning) {
                // Example: 0 or a negative interval waits 1 s, and 30 waits 30000 ms. mRunning is
                // read under the lock, so a stop that lands before the wait is seen here, and one
                // during the wait wakes it.
                mLock.wait(Math.max(1, seconds) * 1000L);
            }
        }
    }

    @Override
    public void run() {
        try {
            waitSeconds(HardwareManager.getInstance().getTimeInterVal());
            while (mRunning) {
                ClientLatLng latLng = ClientLocationStore.getInstance().getLastClientLatLng();
                // Nothing is uploaded while updating is off, before any location is known, or
                // while the callback's list is empty.
                if (mUpdating && latLng != null && !mCallback.getUpdatePetsWithWalk().isEmpty()) {
                    HardwareController.getInstance().uploadUserLocaion(AccountManager.getInstance().getLoginAccount(),
                            latLng.getLongLat(), latLng.getLongLng(), null);
                }
                waitSeconds(HardwareManager.getInstance().getUploadTimeInterVal());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the loop ends.
            Thread.currentThread().interrupt();
        }
    }
}
