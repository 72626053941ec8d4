/*
 * Draws a circular progress ring in the square formed by the view's shorter side. A solid gradient
 * arc starts at the top and runs clockwise for the progress fraction, and a thin dashed grey arc
 * covers the rest of the circle. setProgress clamps the value to 0..1 and either redraws at once
 * or starts a 600 ms animator. On each animation frame, onAnimationUpdate copies the animated 0..1
 * value into mPhaseX, which scales both arcs, so the ring grows from empty to the target.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;

public class LiuliuGoalProgressView extends View implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Static and not final, so each instance's init overwrites it with 3dp in pixels for every
     * instance. It is used both as the stroke width and as the inset of the ring rectangle.
     */
    public static int PROGRESS_CIRCLE = 10;
    public static final int DASH_CIRCLE = 1;

    private Paint mProgressPaint;
    private RectF mProgressRect;
    private RectF mDashRect;
    private Paint mDashPaint;
    /**
     * Kept within 0..1 by setProgress.
     */
    private float mProgress = 0f;

    private ObjectAnimator mObjectAnimator;

    public static final int TOTAL_DURATION = 600;

    /**
     * Multiplier for the drawn sweep. It starts at 1, so a view whose progress was never animated
     * draws its full progress.
     */
    protected float mPhaseX = 1f;

    public LiuliuGoalProgressView(Context context) {
        super(context);

        init();
    }

    public LiuliuGoalProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public LiuliuGoalProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LiuliuGoalProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        PROGRESS_CIRCLE = ScreenUtils.dp2px(getContext(), 3);
        // Animates from 0 to 1. The value reaches mPhaseX through the update listener added below.
        mObjectAnimator = ObjectAnimator.ofFloat(this, "phaseX", 0f, 1f);
        mObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mObjectAnimator.addUpdateListener(this);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(getResources().getColor(R.color.ff7f91));
        mProgressPaint.setStrokeWidth(PROGRESS_CIRCLE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);

        // The dash pattern draws 1.5dp and skips 2.25dp, repeating around the circle.
        int unit = ScreenUtils.dp2px(getContext(), 1.5f);
        int space = ScreenUtils.dp2px(getContext(), 2.25f);

        mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setColor(ContextCompat.getColor(BaseApplication.app, R.color.cccccc));
        mDashPaint.setStrokeWidth(1);
        PathEffect pathEffet = new DashPathEffect(new float[]{unit, space}, 0);
        mDashPaint.setPathEffect(pathEffet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring fits in a min × min square anchored at the top-left. The shader is rebuilt on
        // every frame from the unscaled mProgress.
        int width = getWidth();
        int height = getHeight();
        int min = Math.min(width, height);
        setLinearGradient(mProgress, min, min);

        // Both rectangles are built on the first draw only and reused afterwards, so they keep the
        // size seen then. The inset keeps the thick round-capped stroke inside the square.
        if (mProgressRect == null) {
            mProgressRect = new RectF(
                    PROGRESS_CIRCLE,
                    PROGRESS_CIRCLE,
                    min - PROGRESS_CIRCLE,
                    min - PROGRESS_CIRCLE);
        }
        // Android angles run clockwise from three o'clock, so 270 is twelve o'clock. For example,
        // progress 0.25 with phase 1 sweeps 90 degrees and ends at three o'clock.
        canvas.drawArc(mProgressRect, 270, 360 * mProgress * getPhaseX(), false, mProgressPaint);

        if (mDashRect == null) {
            mDashRect = new RectF(
                    PROGRESS_CIRCLE,
                    PROGRESS_CIRCLE,
                    min - PROGRESS_CIRCLE,
                    min - PROGRESS_CIRCLE);
        }

        // The dashed arc starts where the progress arc ends and covers the remaining degrees. At
        // progress 0.25 it starts at 360 and sweeps 270; at progress 1 its sweep is 0.
        float dashDegree = 360 * mProgress * getPhaseX() + 270;
        float maxDegree = 360f - 360 * mProgress * getPhaseX();

        canvas.drawArc(mDashRect, dashDegree, maxDegree, false, mDashPaint);
    }

    public float getPhaseX() {
        return mPhaseX;
    }


    /**
     * Called on each animator frame with the current 0..1 value, and invalidate redraws the ring
     * at that fraction.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        mPhaseX = (float) animation.getAnimatedValue();

        invalidate();
    }

    /**
     * For example, 1.4 becomes 1 and -0.2 becomes 0. When animating, nothing happens if the
     * clamped value equals the current one. Otherwise the animator restarts from phase 0, so the
     * ring regrows from empty rather than from the old value. Without animation, the phase is
     * reset to 1 so the full value shows immediately.
     */
    public void setProgress(float progress, boolean anim) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 1) {
            progress = 1;
        }
        if (anim) {
            if (progress != mProgress) {
                mProgress = progress;
                mObjectAnimator.setDuration(TOTAL_DURATION);
                mObjectAnimator.start();
            }
        } else {
            mProgress = progress;
            mPhaseX = 1;
            invalidate();
        }
    }

    /**
     * @param progress 百分比
     * @param width View的宽，也是外部正方形的宽
     * @param height View的高，也是外部正方形的高
     *               <p>
     *               根据所处的角度确认当前所处象限
     */
    private void setLinearGradient(float progress, int width, int height) {

        // The gradient always starts at the top centre, and its end point is chosen by which
        // quarter the sweep ends in. For example, progress 0.4 gives 144 degrees, so the gradient
        // ends at the bottom centre (width/2, height). Sweeps of 270 to 360 degrees end at the top
        // centre, the same point as the start. The halves use integer division, so odd sizes round
        // down.
        float degree = 360f * progress;
        float x1 = width / 2;
        float y1 = 0;
        float x2;
        float y2;

        if (degree <= 90) {
            x2 = width / 2;
            y2 = height / 2;
        } else if (degree <= 180) {
            x2 = width / 2;
            y2 = height;
        } else if (degree <= 270) {
            x2 = 0;
            y2 = height / 2;
        } else if (degree <= 360) {
            x2 = width / 2;
            y2 = 0;
        } else {
            x2 = width / 2;
            y2 = 0;
        }

        LinearGradient linearGradient = new LinearGradient(
                x1,
                y1,
                x2,
                y2,
                new int[] {0xffff87b7,0xffff7f91},
                null,
                Shader.TileMode.CLAMP);
        mProgressPaint.setShader(linearGradient);
    }

    /**
     * Always animates; call the two-argument form with false to set the value without animation.
     */
    public void setProgress(float progress) {
        setProgress(progress, true);
    }
}
