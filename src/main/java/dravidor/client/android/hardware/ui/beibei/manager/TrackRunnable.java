/*
 * Run it on a worker thread, repeatedly if needed. On each run the callback supplies the polyline
 * and marker and hears onStart, then either onPause or onStop. pauseDraw and stopDraw only set
 * volatile flags that the loop reads before each point, so they take effect within one interval.
 * mIndex outlives a run and is the point the next run resumes from.
 */
package dravidor.client.android.hardware.ui.beibei.manager;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.List;

/**
 * Plays a track back by moving the pet marker along the polyline's points, 100 ms a point. A
 * pause keeps the position, so the next run resumes there; the end or a stop rewinds it.
 */
public class TrackRunnable implements Runnable {
    private static final long TIME_INTERVAL = 100;

    private OnTrackRunnableCallback mCallback;
    private volatile boolean mStop = true;
    private volatile boolean mPause;
    private volatile boolean mRunning;
    /**
     * Next point to show; changed by the running thread, or by stopDraw when no run is active.
     */
    private int mIndex;

    public void setOnTrackRunnableListener(OnTrackRunnableCallback callback) {
        mCallback = callback;
    }

    public boolean isStop() {
        return mStop;
    }

    public boolean isPause() {
        return mPause;
    }

    public void pauseDraw() {
        mPause = true;
    }

    /**
     * A playback that is not running (paused) reports its stop here; a running one on its next
     * step.
     */
    public void stopDraw() {
        mStop = true;
        if (!mRunning) {
            mIndex = 0;
            if (mCallback != null) {
                mCallback.onStop();
            }
        }
    }

    @Override
    public void run() {
        // With no callback, or with a run already in progress, this returns at once, so two
        // threads never move the marker together.
        if (mCallback == null || mRunning) {
            return;
        }
        mRunning = true;
        mStop = false;
        mPause = false;
        mCallback.onStart();
        Polyline polyline = mCallback.getPolyline();
        List<LatLng> points = polyline == null ? null : polyline.getPoints();
        try {
            while (points != null && mIndex < points.size()) {
                if (mStop) {
                    break;
                }
                if (mPause) {
                    mCallback.onPause();
                    // Returning here skips the reset below, so mIndex keeps its place; finally
                    // still clears mRunning.
                    return;
                }
                Marker marker = mCallback.getPetMarker();
                if (marker != null) {
                    marker.setPosition(points.get(mIndex));
                }
                mIndex++;
                Thread.sleep(TIME_INTERVAL);
            }
        } catch (InterruptedException e) {
            // An interrupt restores the flag and falls through to the same reset and onStop as a
            // normal end.
            Thread.currentThread().interrupt();
        } finally {
            mRunning = false;
        }
        // Reached at the last point, on a stop, or on an interrupt.
        mIndex = 0;
        mStop = true;
        mCallback.onStop();
    }

    public interface OnTrackRunnableCallback {
        void onStart();

        void onStop();

        void onPause();

        Marker getPetMarker();

        Polyline getPolyline();
    }
}
