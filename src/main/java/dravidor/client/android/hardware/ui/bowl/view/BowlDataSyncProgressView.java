/*
 * Draws a circular progress ring: a gray full circle with a blue arc on top, sweeping clockwise
 * from the top by progress times 3.6 degrees, so progress is read on a 0 to 100 scale. setProgress
 * either animates from the old value to the new one or jumps straight there. The animator drives
 * phaseX from 0 to 1 and invalidates on each frame. onDraw then interpolates between mOldProgress
 * and mProgress using that phase.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import dravidor.client.android.hardware.R;

public class BowlDataSyncProgressView extends View implements ValueAnimator.AnimatorUpdateListener {

    public final static int BACK_CIRCLE = 0x02;
    public final static int PROGRESS_CIRCLE = 0x03;

    private Paint mBackCirclePaint, mProgressPaint;
    private ObjectAnimator mObjectAnimator;
    private RectF mProgressRect;

    /**
     * mOldProgress is where the current animation started and mProgress is where it ends;
     * getAnimProgress blends the two.
     */
    private int mProgress = 0, mOldProgress = 0;
    protected float mPhaseX = 1f;

    public final static int TOTAL_DURATION = 600;

    public BowlDataSyncProgressView(Context context) {
        super(context);
        initView();
    }

    public BowlDataSyncProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        mObjectAnimator = ObjectAnimator.ofFloat(this, "phaseX", new float[]{0, 1});
        mObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mObjectAnimator.addUpdateListener(this);

        mBackCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackCirclePaint.setColor(getResources().getColor(R.color.cccccc));
        mBackCirclePaint.setStyle(Paint.Style.STROKE);
        mBackCirclePaint.setStrokeWidth(2);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(getResources().getColor(R.color.c6da1da));
        mProgressPaint.setStrokeWidth(3);
    }

    private int calculateAnimationDuration(int start, int end) {
        // Scales time to the distance moved: 20 to 70 takes 0.5 × 600 = 300 ms and a full 0 to 100
        // takes 600 ms, while a decrease gives a negative value.
        return (int) (((end - start) / 100f) * TOTAL_DURATION);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        invalidate();
    }

    public void setProgress(int toProgress, boolean isAnim) {
        if (isAnim) {
            // Asking for the current target again does nothing and leaves any running animation
            // alone.
            if (toProgress != mProgress) {
                mOldProgress = mProgress;
                mProgress = toProgress;
                int duration = calculateAnimationDuration(mOldProgress, toProgress);
                // Negative durations from falling progress are clamped to zero, so the ring drops
                // at once instead of animating.
                mObjectAnimator.setDuration(duration < 0 ? 0 : duration);
                mObjectAnimator.start();
            }
        } else {
            mProgress = toProgress;
            mOldProgress = toProgress;
            mPhaseX = 1;

            invalidate();
        }
    }

    public void setProgress(int toProgress) {
        setProgress(toProgress, true);
    }

    private int getAnimProgress() {
        // With an old value of 20, a target of 70 and phase 0.5 this gives 45, drawn as a
        // 162-degree arc; the int cast truncates.
        return (int) (mOldProgress + (mProgress - mOldProgress) * getPhaseX());
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public void setPhaseX(float phaseX) {
        this.mPhaseX = phaseX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        int wide = Math.min(width, height);

        canvas.drawCircle(wide / 2, wide / 2, wide / 2 - 3, mBackCirclePaint);

        // The arc bounds are built once, on the first draw, from the smaller side inset by 3 px to
        // line up with the background circle's radius.
        if (mProgressRect == null) {
            int left = 3;
            int top = 3;
            int right = wide - 3;
            int bottom = wide - 3;
            mProgressRect = new RectF(left, top, right, bottom);
        }

        // On Canvas, start angle 270 is the top of the circle, and false draws an open arc with no
        // lines to the center.
        canvas.drawArc(mProgressRect, 270, getAnimProgress() * 3.6f, false, mProgressPaint);
    }

    public void release() {

        mOldProgress = 0;
        mPhaseX = 0;
        mProgress = 0;
    }
}
