/*
 * Draws a light wide ring, a thin line ring at its inner edge and, while started, a 90-degree
 * gradient arc on that line. The arc never moves on the canvas. Instead, an ObjectAnimator turns
 * the view's rotation property from 0 to 360 every 5000 ms without end, and each update triggers a
 * redraw. startAnimation, stopAnimation and release set mIsStart, which decides whether the arc is
 * drawn.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

public class LiuliuWalkPetCircleView extends View implements ValueAnimator.AnimatorUpdateListener {

    public static final int TOTAL_DURATION = 5000;
    public static final int LINE_CICLE = 1;
    /**
     * These are static, so the pixel values assigned in init are shared by every instance and
     * replace the initial values once the first view is built.
     */
    public static int PROGRESS_CIRCLE = 5;
    public static int CIRCLE = 20;

    private Paint mCirclePaint;
    private Paint mLineCirclePaint;
    private Paint mProgressPaint;
    private RectF mProgressRect;
    protected int mPhaseX = 0;

    private ObjectAnimator mObjectAnimator;
    private boolean mIsStart;

    public LiuliuWalkPetCircleView(Context context) {
        super(context);
        init();
    }

    public LiuliuWalkPetCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiuliuWalkPetCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LiuliuWalkPetCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Stroke widths are converted from dp to pixels here, so these assignments must stay ahead
        // of the setStrokeWidth calls below.
        CIRCLE = ScreenUtils.dp2px(getContext(), 8);
        PROGRESS_CIRCLE = ScreenUtils.dp2px(getContext(), 2);
        mObjectAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360);
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
        mObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mObjectAnimator.addUpdateListener(this);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(ContextCompat.getColor(getContext(), R.color.ff967f));
        mProgressPaint.setStrokeWidth(PROGRESS_CIRCLE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(CIRCLE);
        mCirclePaint.setColor(ContextCompat.getColor(getContext(), R.color.f9f9f9));

        mLineCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLineCirclePaint.setStyle(Paint.Style.STROKE);
        mLineCirclePaint.setStrokeWidth(LINE_CICLE);
        mLineCirclePaint.setColor(ContextCompat.getColor(getContext(), R.color.e7e7e7));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // The smaller side is used as a square. The wide ring's CIRCLE-thick stroke is centred
        // CIRCLE in from the edge, so it spans down to wide/2 - CIRCLE*3/2, which is exactly where
        // the line ring is drawn.
        int wide = Math.min(width, height);
        canvas.drawCircle(wide / 2, wide / 2, wide / 2 - CIRCLE, mCirclePaint);
        canvas.drawCircle(wide / 2, wide / 2, wide / 2 - CIRCLE * 3 / 2, mLineCirclePaint);
        if (mIsStart) {
            setLinearGradient(wide);
            // With CIRCLE 16 and PROGRESS_CIRCLE 4 pixels, left is 22, so the arc's radius is
            // wide/2 - 22. Its 4-pixel stroke then spans wide/2 - 24 to wide/2 - 20, with its
            // inner edge on the line ring.
            int left = CIRCLE * 3 / 2 - PROGRESS_CIRCLE / 2;
            // The rectangle is built on the first started frame and reused afterwards.
            if (mProgressRect == null) {
                int top = left;
                int right = wide - left;
                int bottom = wide - left;
                mProgressRect = new RectF(left, top, right, bottom);
            }
            // Angles run clockwise from the positive x axis. With mPhaseX 0 the arc starts at the
            // top and sweeps a quarter turn to the right side.
            int startAngle = mPhaseX + 270;
            int sweepAngle = 90;
            canvas.drawArc(mProgressRect, startAngle, sweepAngle, false, mProgressPaint);
        }
    }

    private void setLinearGradient(int wide) {
        // The vertical gradient runs from fully transparent at y 0 to opaque at wide/2 and clamps
        // below that. The arc therefore fades out toward its top end and is solid at its right
        // end.
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, wide / 2, new int[]{0x00FF967F, 0xFFFF967F},
                null, Shader.TileMode.CLAMP);
        mProgressPaint.setShader(linearGradient);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    public void startAnimation() {
        if (mObjectAnimator != null) {
            mIsStart = true;
            mObjectAnimator.setDuration(TOTAL_DURATION);
            mObjectAnimator.start();
        }
    }

    public void stopAnimation() {
        if (mObjectAnimator != null) {
            mIsStart = false;
            // Cancelling the animator stops further redraws, so invalidate is needed for one last
            // draw without the arc.
            mObjectAnimator.cancel();
            invalidate();
        }
    }

    /**
     * Does the same as stopAnimation but without requesting a redraw.
     */
    public void release() {
        if (mObjectAnimator != null) {
            mIsStart = false;
            mObjectAnimator.cancel();
        }
    }

}
