/*
 * Draws a ring that grows outward from an inset square while its stroke thickens and its alpha
 * fades, driven by a two-second phase animation from 0 to 1. startAnimator stores the ring
 * thickness and starts an ObjectAnimator that writes phaseX through its setter. Each frame's
 * update calls invalidate, and onDraw derives the inset, alpha and stroke width from the current
 * phase and mRingLength.
 */
package dravidor.client.android.hardware.ui.anim;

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

public class RingAnimatorViewView extends View implements ValueAnimator.AnimatorUpdateListener {
    public int mRingLength = 0;

    private Paint mRingPaint;// 画笔
    protected float mPhaseX = 1f;
    private ObjectAnimator mObjectAnimator;

    public RingAnimatorViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RingAnimatorViewView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // The animator finds setPhaseX and getPhaseX by the property name "phaseX", so renaming
        // them stops the animation.
        mObjectAnimator = ObjectAnimator.ofFloat(this, "phaseX", 0f, 1f);
        mObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mObjectAnimator.addUpdateListener(this);

        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);// 创建一个画笔
        mRingPaint.setStyle(Paint.Style.STROKE);// 设置非填充
        mRingPaint.setColor(getResources().getColor(R.color.f2473d));// 设置颜色
        mRingPaint.setStrokeWidth(mRingLength);// 设置画笔宽度
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        setVisibility(INVISIBLE);
    }

    public void startAnimator(int ringLength) {
        this.mRingLength = ringLength;
        if (mObjectAnimator != null) {
            mObjectAnimator.setDuration(2000);
            mObjectAnimator.start();
        }
    }

    public void stopAnimator() {
        if (mObjectAnimator != null) {
            mObjectAnimator.cancel();
        }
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

        int width = getWidth(); // 获取圆环的宽度
        int height = getHeight();

        int radius = Math.min(width, height);

        // With mRingLength 20 and phase 0.5 the inset is 10, so a 100-pixel side gives an oval
        // from 10,10 to 90,90, alpha 127 and stroke 10. At phase 1 the inset is 0 and the alpha is
        // 0.
        int l = (int) (mRingLength * (1 - mPhaseX));
        int t = (int) (l);
        int r = radius - l;
        int b = radius - l;
        RectF oval = new RectF(l, t, r, b);// 用于定义的圆弧的形状和大小的矩形

        mRingPaint.setAlpha((int) (255 * (1 - mPhaseX)));

        int stokeWidth = (int) (mRingLength * mPhaseX);
        mRingPaint.setStrokeWidth(stokeWidth);

        canvas.drawArc(oval, 0, 360, false, mRingPaint); // 根据进度画圆弧
    }

    /**
     * Puts the phase back to its starting value without touching the animator.
     */
    public void release() {
        mPhaseX = 0f;
    }
}
