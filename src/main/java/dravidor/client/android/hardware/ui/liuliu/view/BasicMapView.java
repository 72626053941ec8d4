/*
 * Base for day charts with a fixed height of 180 dp. It draws a baseline above a 20 dp text strip
 * with hour labels placed through the subclass's getPointX, and hosts the subclass's chart view,
 * added when attached. A shared HealthAnimController drives a vertical scale of that view about
 * the baseline, so every chart using the same controller grows together.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.ui.beibei.HealthAnimController;

/**
 * Day chart frame: a fixed height, a baseline with hour labels in the text field under it, and
 * the subclass's chart view on top. Points run over 288 five-minute slots of the day; y is a
 * share of the chart height.
 */
public abstract class BasicMapView extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {
    private static final String[] HOURS = {"0:00", "6:00", "12:00", "18:00", "24:00"};

    /**
     * Total height in pixels, text strip included; onMeasure forces the view to it.
     */
    protected int mHeight;
    protected int mTextFiledHeight;
    protected int mLeftMargin;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private HealthAnimController mAnimController;

    public BasicMapView(Context context) {
        super(context);
        init();
    }

    public BasicMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHeight = ScreenUtils.dp2px(getContext(), 180);
        mTextFiledHeight = ScreenUtils.dp2px(getContext(), 20);
        mLeftMargin = ScreenUtils.dp2px(getContext(), 16);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(ScreenUtils.dp2px(getContext(), 10));
        setWillNotDraw(false);
    }

    public abstract float getPointX(Point p);

    public abstract float getPointY(Point p);

    public abstract View getAnimView();

    /**
     * The chart grows up from the baseline as the shared controller's phase goes from 0 to 1.
     */
    public void setAnimController(HealthAnimController animController) {
        mAnimController = animController;
        animController.addListener(this);
        // Applies the current phase at once; the animation argument is never read, so null is
        // allowed.
        onAnimationUpdate(null);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        View animView = getAnimView();
        // The pivot sits on the baseline, so phase 0 flattens the chart onto it and phase 1 shows
        // it at full height.
        animView.setPivotY(mHeight - mTextFiledHeight);
        animView.setScaleY(mAnimController.getPhaseX());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The subclass creates its chart view after this constructor, so it is added here.
        if (getAnimView().getParent() == null) {
            // Only added once, since a re-attach finds it already has a parent.
            addView(getAnimView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec; height is always exactly mHeight.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float baseline = mHeight - mTextFiledHeight;
        mPaint.setColor(0xffe9e9e9);
        canvas.drawLine(mLeftMargin, baseline, getWidth() - mLeftMargin, baseline, mPaint);
        mPaint.setColor(0xff999999);
        for (int i = 0; i < HOURS.length; i++) {
            // Each label is 72 five-minute slots, six hours, after the one before.
            float x = getPointX(new Point(i * 72 + 1, 0));
            // Centres the text vertically in the strip: its middle minus half of ascent plus
            // descent.
            canvas.drawText(HOURS[i], x, mHeight - mTextFiledHeight / 2f - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    /**
     * x is a slot index of the day and y a share of the chart height; the subclass turns both into
     * pixels.
     */
    public static class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }
    }
}
