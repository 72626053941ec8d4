/*
 * Runs one endless linear ValueAnimator from 0 to 1 every 2.4 s. Each update stores the value as
 * the phase and redraws, and onDraw turns that phase into WAVE_COUNT rings spaced evenly over the
 * cycle. start and stop set the on state and tip, then start or cancel the animator; the
 * one-argument forms keep the current tip. Detaching cancels the animator so it stops redrawing a
 * view that has left the window.
 */
package dravidor.client.android.hardware.ui.beibei.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import callara.client.android.utils.ScreenUtils;

/**
 * Bluetooth search animation: rings spread from a centre dot while running. The dot is blue when
 * Bluetooth is on and grey when off, and an optional tip is written under it.
 */
public class BlueToothWaveView extends View implements ValueAnimator.AnimatorUpdateListener {
    private static final int WAVE_COUNT = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);
    /**
     * Height of the band at the bottom kept for the tip, 30 dp.
     */
    private final int mTextHeight;
    private float mPhase;
    private boolean mOn;
    private String mTip;

    public BlueToothWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextHeight = ScreenUtils.dp2px(context, 30);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(ScreenUtils.dp2px(context, 14));
        mAnimator.setDuration(2400);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        mPhase = (float) animation.getAnimatedValue();
        invalidate();
    }

    public boolean isRunning() {
        return mAnimator.isStarted();
    }

    public void start(boolean on) {
        start(on, mTip);
    }

    public void start(boolean on, String tip) {
        mOn = on;
        mTip = tip;
        mAnimator.start();
        invalidate();
    }

    public void stop(boolean on) {
        stop(on, mTip);
    }

    public void stop(boolean on, String tip) {
        mOn = on;
        mTip = tip;
        // Rings are drawn only while the animator is started, so after a cancel only the dot and
        // tip remain.
        mAnimator.cancel();
        mPhase = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAnimator.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets a 200 x 230 dp default size.
        setMeasuredDimension(resolveSize(ScreenUtils.dp2px(getContext(), 200), widthMeasureSpec), resolveSize(ScreenUtils.dp2px(getContext(), 230), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = mOn ? 0xff507daf : 0xffcccccc;
        float cx = getWidth() / 2f;
        // The centre is raised by half the tip band, and the largest ring is the smaller
        // half-extent, so rings never run into the tip or the sides.
        float cy = (getHeight() - mTextHeight) / 2f;
        float maxRadius = Math.min(cx, cy);
        // The dot takes the inner third of the radius, and the rings grow from its edge to
        // maxRadius.
        float coreRadius = maxRadius / 3;
        mPaint.setStyle(Paint.Style.FILL);
        if (mAnimator.isStarted()) {
            for (int i = 0; i < WAVE_COUNT; i++) {
                // Example: phase 0.5 gives ring fractions 0.5, 0.833 and 0.167, so one ring is
                // always near the start, middle and end of its growth.
                float fraction = (mPhase + 1f * i / WAVE_COUNT) % 1f;
                mPaint.setColor(color);
                // setColor resets alpha to opaque, so alpha is set after it; a ring fades from
                // alpha 100 to 0 as it grows.
                mPaint.setAlpha((int) (100 * (1 - fraction)));
                canvas.drawCircle(cx, cy, coreRadius + (maxRadius - coreRadius) * fraction, mPaint);
            }
        }
        // Setting the colour again restores full alpha for the dot after the faded rings.
        mPaint.setColor(color);
        canvas.drawCircle(cx, cy, coreRadius, mPaint);
        if (mTip != null) {
            mPaint.setColor(0xff999999);
            // The tip's baseline sits a third of the band above the bottom edge.
            canvas.drawText(mTip, cx, getHeight() - mTextHeight / 3f, mPaint);
        }
    }
}
