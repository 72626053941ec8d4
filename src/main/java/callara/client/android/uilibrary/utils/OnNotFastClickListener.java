/*
 * Adds a time gate on top of OnClickListener, kept per listener instance and measured on the
 * elapsed-realtime clock.
 */
package callara.client.android.uilibrary.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Safe click listener that drops clicks coming less than {@link #MIN_CLICK_INTERVAL} ms after the
 * last accepted one, so a double tap does not run the action twice.
 */
public abstract class OnNotFastClickListener extends OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 500;
    /**
     * Starts at half of Long.MIN_VALUE so the first subtraction cannot overflow and always passes
     * the gate; with Long.MIN_VALUE itself, now minus it would wrap negative.
     */
    private long mLastClickTime = Long.MIN_VALUE / 2;

    @Override
    public final void onSafeClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime >= MIN_CLICK_INTERVAL) {
            mLastClickTime = now;
            onSafeClickNotFast(v);
        }
    }

    public abstract void onSafeClickNotFast(View v);
}
