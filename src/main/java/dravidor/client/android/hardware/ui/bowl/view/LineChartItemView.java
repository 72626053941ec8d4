/*
 * A custom View that draws one day column. It draws the day label at the bottom and a dashed
 * vertical guide above it. Unless suppressed, it also draws a point raised in proportion to
 * mPercent, with the value text just above the point. Callers set the day, value and percent,
 * drawable and flags before the view draws. setDay also measures the label, and onDraw uses that
 * measurement to position everything.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;

public class LineChartItemView extends View {

    private String mDay;
    private int mDayWidth, mDayHeight;
    private Paint mDayPaint;
    private String mValue;
    private Paint mTextPaint;
    private Drawable mDrawable;
    private int mDrawableWidth;
    private float mPercent;
    private boolean mIsToday;
    private Paint mDashPaint;
    /**
     * Kept in raw pixels, unlike the other spacings, which are converted from dp.
     */
    private int mDayMarginBottom = 2;
    private int mDayMarginTop;
    /**
     * The dashed line stops this far from the top. Four times this value is also subtracted from
     * the height that the point can travel.
     */
    private int reservedHeight;
    private boolean isWeight;
    private boolean isNodata;

    public LineChartItemView(Context context) {
        super(context);
        init();
    }

    public LineChartItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChartItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setIsToday(boolean mIsToday) {
        this.mIsToday = mIsToday;
    }

    /**
     * onDraw draws mDay directly, so setDay must be called with a non-null day before the first
     * draw. An empty day is measured as "0" so the label keeps a height.
     */
    public void setDay(String day) {
        this.mDay = day;
        Rect rect = new Rect();

        String text = TextUtils.isEmpty(mDay) ? "0" : mDay;
        mDayPaint.getTextBounds(text,0,text.length(),rect);
        mDayWidth = rect.width();
        mDayHeight = rect.height();
    }

    public String getDay() {
        return mDay;
    }

    public void setIsWeight(boolean isWeight) {
        this.isWeight = isWeight;
    }

    public boolean getIsWeight() {
        return isWeight;
    }

    public void setIsNodata(boolean isNodata) {
        this.isNodata = isNodata;
    }
    /**
     * The defaults are a grey 4dp point and a dash of 1dp on, 2.5dp off. Both text paints share
     * one size but use different colors.
     */
    private void init() {
        mDrawable = ContextCompat.getDrawable(BaseApplication.app, R.drawable.timeline_point_gray);
        mDrawableWidth = ScreenUtils.dp2px(getContext(), 4);
        reservedHeight = ScreenUtils.dp2px(getContext(), 9);
        mDayMarginTop = ScreenUtils.dp2px(getContext(), 6);
        int dos = ScreenUtils.dp2px(getContext(), 1);
        int space = ScreenUtils.dp2px(getContext(), 2.5f);
        mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setColor(0xFFE9E9E9);
        mDashPaint.setStrokeWidth(dos);
        PathEffect pathEffect = new DashPathEffect(new float[]{dos, space}, 0);
        mDashPaint.setPathEffect(pathEffect);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.txt_size_m2));
        mTextPaint.setColor(ContextCompat.getColor(BaseApplication.app, R.color.c464646));
        mDayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mDayPaint.setTextSize(BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.txt_size_m2));
        mDayPaint.setColor(ContextCompat.getColor(BaseApplication.app, R.color.c999999));
    }

    /**
     * A null drawable is ignored and the previous point image is kept.
     */
    public void setDrawable(Drawable drawable) {
        if (drawable != null) {
            this.mDrawable = drawable;
        }
    }

    public void setValue(String value, float percent) {
        this.mValue = value;
        this.mPercent = percent;
    }

    public String getValue() {

        return mValue;
    }

    public float getPercent() {

        return mPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        canvas.drawText(mDay,(w-mDayWidth)/2,h-mDayMarginBottom,mDayPaint);

        Path path = new Path();
        path.moveTo(w/2,h - mDayWidth - mDayMarginTop - mDayMarginBottom);
        path.lineTo(w/2,reservedHeight);
        canvas.drawPath(path,mDashPaint);
        //体重
        if(isNodata || (isWeight && mPercent == 0f)){
        }else {
            // The value text is skipped when the percent is nonzero but the value reads "0".
            // Otherwise mValue must be non-null, because it is measured and drawn.
            if (mPercent != 0f && mValue.equals("0")){
            } else {
                Rect rect = new Rect();
                mTextPaint.getTextBounds(mValue, 0, mValue.length(), rect);
                int textWidth = rect.width();
                int textHeight = rect.height();
                //描文字
                canvas.drawText(mValue, (w - textWidth) / 2, h - getDrawPointHeight(h) - mDrawableWidth / 2 - textHeight / 2 - ScreenUtils.dp2px(getContext(), 3), mTextPaint);
            }

            //描圆点
            mDrawable.setBounds(0,0,mDrawableWidth,mDrawableWidth);
            // Moves the canvas origin so that the drawable's bounds, set at (0,0), are centred
            // horizontally with the point's centre at its computed height.
            canvas.translate((w - mDrawableWidth) / 2, h - getDrawPointHeight(h) - mDrawableWidth / 2);
            mDrawable.draw(canvas);
        }
    }

    /**
     * Returns the point's distance from the bottom edge. For example, with h 200, reservedHeight
     * 27 and a label block of 50, a percent of 0.5 gives 50 + (200 - 108) * 0.5 = 96. A percent of
     * 0 sits exactly on the label block.
     */
    public float getDrawPointHeight(int h) {
       return mPercent == 0f ? getDayHeightAndMarginTop() :  getDayHeightAndMarginTop() + (h - reservedHeight * 4) * mPercent;
    }

    /**
     * This is the height of the label block at the bottom: its top margin, the measured text
     * height and the bottom margin.
     */
    public int getDayHeightAndMarginTop() {
        return mDayMarginTop + mDayHeight + mDayMarginBottom;
    }

}
