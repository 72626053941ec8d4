/*
 * Draws a filled circle whose radius grows or shrinks by mSpace (4 dp) over a 300 ms linear
 * animation, reporting the start, each frame's phase and the end to a BowlDeleCallback. setEnlarge
 * picks the direction and start runs the animation. On each frame the update listener copies the
 * animated 0 to 1 value into mPhaseX, notifies the callback and redraws.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

public class BowlDeleteCircleView extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    private Paint mCirclePaint;
    private ObjectAnimator mObjectAnimator;

    /**
     * true grows the circle up to full size; false shrinks it away from full size.
     */
    private boolean mEnlarge = true;

    /**
     * Starts at 1, so before any animation an enlarging view draws at full radius and a shrinking
     * one at full radius minus mSpace.
     */
    protected float mPhaseX = 1f;
    private BowlDeleCallback mCallback;
    private int mSpace;

    public BowlDeleteCircleView(Context context) {
        super(context);
        init();
    }

    public BowlDeleteCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BowlDeleteCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BowlDeleteCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mSpace = ScreenUtils.dp2px(getContext(), 4);

        mObjectAnimator = ObjectAnimator.ofFloat(this, "mPhaseX", new float[]{0, 1});
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.addUpdateListener(this);
        mObjectAnimator.addListener(this);

        mCirclePaint = new Paint();
        // Anti-aliasing is off, so the circle edge is drawn without smoothing.
        mCirclePaint.setAntiAlias(false);
        mCirclePaint.setColor(ContextCompat.getColor(getContext(), R.color.f4f4f4));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        int wide = Math.min(width, height);

        if (mEnlarge) {
            // With wide 100 and mSpace 8, enlarging goes from radius 42 at phase 0 to 50 at phase
            // 1, and shrinking runs from 50 down to 42; the circle is centered on the whole view,
            // not on the square.
            canvas.drawCircle(width / 2, height / 2, wide / 2 - mSpace * (1 - mPhaseX), mCirclePaint);
        } else {
            canvas.drawCircle(width / 2, height / 2, wide / 2 - mSpace * mPhaseX, mCirclePaint);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // mPhaseX is taken from the animated value on each frame, before the callback sees it and
        // before the redraw.
        mPhaseX = (Float) animation.getAnimatedValue();
        if (mCallback != null) {
            mCallback.onAnimationUpdate(mPhaseX);
        }
        invalidate();
    }

    public void setEnlarge(boolean mEnlarge) {
        // Takes effect from the next draw; call it before start so the whole run uses one
        // direction.
        this.mEnlarge = mEnlarge;
    }

    public void start() {
        // Cancels any run in progress first; the Animator contract reports onAnimationEnd after a
        // cancel, so the callback can see an end for the interrupted run before the new start.
        stop();
        mObjectAnimator.setDuration(300);
        mObjectAnimator.start();
    }

    public void stop() {
        if (mObjectAnimator != null) {
            mObjectAnimator.cancel();
        }
    }

    public void setCallback(BowlDeleCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (mCallback != null) {
            mCallback.onAnimationStart();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (mCallback != null) {
            mCallback.onAnimationEnd();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }


    public interface BowlDeleCallback {

        void onAnimationStart();

        void onAnimationUpdate(float animatedValue);

        void onAnimationEnd();

    }


}
