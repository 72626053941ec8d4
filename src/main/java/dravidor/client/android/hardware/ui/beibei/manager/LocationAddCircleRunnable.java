/*
 * Drives a timed sequence for a map Circle: onStart, then up to count onNext calls spaced 80 ms
 * apart, then onComplete, all on the thread that runs it. remodeCircle() removes the circle from
 * the map and makes the loop return at its next step without calling onComplete.
 */
package dravidor.client.android.hardware.ui.beibei.manager;

import com.amap.api.maps.model.Circle;

public class LocationAddCircleRunnable implements Runnable {
    private static final long TIME_INTERVAL = 80;
    private Circle mCircle;
    private int mCount;
    private boolean mIsRemode;
    private OnAddCircleCallback mOnAddCircleCallback;

    public LocationAddCircleRunnable(Circle circle, int count) {
        this.mCircle = circle;
        this.mCount = count;
    }

    public void setOnAddCircleCallback(OnAddCircleCallback listener) {
        this.mOnAddCircleCallback = listener;
    }

    public void remodeCircle() {
        mIsRemode = true;
        if (mCircle != null) {
            mCircle.remove();
        }
    }

    @Override
    public void run() {
        if (mOnAddCircleCallback != null) {
            mOnAddCircleCallback.onStart(mCircle);
        }
        // With count 5, onNext gets i = 0 to 4 after about 80, 160, 240, 320 and 400 ms. A count
        // of 0 or less goes straight to onComplete.
        for (int i = 0; i < mCount; i++) {
            try {
                Thread.sleep(TIME_INTERVAL);
                // removed circles end without onComplete
                if (mIsRemode) {
                    return;
                }
                if (mOnAddCircleCallback != null) {
                    mOnAddCircleCallback.onNext(mCircle, i);
                }

            } catch (InterruptedException e) {
                // On an interrupted sleep the trace is printed and that step's onNext is skipped;
                // the loop moves on to the next index.
                e.printStackTrace();
            }
        }
        if (mOnAddCircleCallback != null) {
            mOnAddCircleCallback.onComplete(mCircle);
        }

    }

    public interface OnAddCircleCallback {
        void onStart(Circle circle);

        void onNext(Circle circle, int count);

        void onComplete(Circle circle);
    }
}
