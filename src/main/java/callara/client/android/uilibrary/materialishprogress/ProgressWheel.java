/*
 * On each frame, onDraw derives the arc purely from the time since construction, then schedules
 * the next frame with postInvalidateOnAnimation; there is no running flag. updateBounds fits the
 * largest square inside the padding and insets it by half the stroke. It has to rerun whenever the
 * size or the bar width changes.
 */
package callara.client.android.uilibrary.materialishprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate material-style spinner: an arc that turns while it grows and shrinks. It animates
 * only while drawn, so hiding the view stops it.
 */
public class ProgressWheel extends View {
    private static final float SPIN_DEGREES_PER_SECOND = 230f;
    private static final long GROW_CYCLE_MS = 1400;
    private static final float MIN_SWEEP = 16f;
    private static final float MAX_SWEEP = 270f;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();
    /**
     * Phase origin: at elapsed 0 the arc starts at the top with the minimum sweep of 16 degrees.
     */
    private final long mStartTime = SystemClock.uptimeMillis();
    private int mBarWidth;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarWidth = Math.round(4 * getResources().getDisplayMetrics().density);
        mBarPaint.setColor(0xAA000000);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);
    }

    public void setBarWidth(int barWidth) {
        mBarWidth = barWidth;
        mBarPaint.setStrokeWidth(barWidth);
        updateBounds();
        invalidate();
    }

    private void updateBounds() {
        float inset = mBarWidth / 2f;
        // Example: a 100x60 view with no padding and bar 8 gives size 60, left 20, top 0 and
        // bounds (24, 4, 76, 56), which keeps the whole stroke inside the view.
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mCircleBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        float cycle = (elapsed % GROW_CYCLE_MS) / (float) GROW_CYCLE_MS;
        // 0..1..0 over one cycle: the arc grows in the first half and shrinks in the second.
        float grow = (float) (1 - Math.cos(cycle * 2 * Math.PI)) / 2;
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * grow;
        // Example at 700 ms: cycle 0.5, grow 1, sweep 270 and start 161 degrees. It is drawn from
        // 71 degrees, because the -90 puts 0 at the top.
        float start = (elapsed * SPIN_DEGREES_PER_SECOND / 1000f) % 360f;
        canvas.drawArc(mCircleBounds, start - 90, sweep, false, mBarPaint);
        // Keeps redrawing every frame for as long as the view is drawn.
        postInvalidateOnAnimation();
    }
}
