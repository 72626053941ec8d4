/*
 * Draws one day's column of a chart. The day label sits at the bottom centre, with a dashed
 * vertical line above it and a stack of up to four icons for a whole-number count. When the count
 * is above four, a badge reading "×count" is added above the stack. Callers set the label with
 * setDay, because setDay measures the width used to centre it, and set the count with setValue;
 * onDraw then reads both fields. getDayHeightAndMarginTop reports the height of the label band so
 * surrounding layout can line up with it.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;

public class PooItemView extends View {
    private Bitmap mBitmap;
    private Bitmap mTextBgBitmap;
    private int mDrawableWidth;
    /**
     * Used as raw pixels, unlike the other margins, which init converts from dp.
     */
    private int mDayMarginBottom = 2;
    private int mDayMarginTop;
    private int mDayHeight;
    private int mDayWidth;
    private Paint mTextPaint;
    private Paint mDayPaint;
    /**
     * Y coordinate at which the dashed line stops, leaving this much space clear at the top of the
     * view.
     */
    private int reservedHeight;
    private Paint mDashPaint;

    private String mDay;
    private boolean mIsToday;
    private String mValue;
    private float mPercent;

    private int mTextBgWidth;
    private int mTextBgHeight;

    public PooItemView(Context context) {
        super(context);
        init();
    }

    public PooItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PooItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setIsToday(boolean isToday){
        this.mIsToday = isToday;
    }

    public void setDay(String day){
        this.mDay = day;
        Rect bounds = new Rect();
        // An empty or null day is measured as "0", so the label band keeps a digit's width and
        // height even with no text.
        mDayPaint.getTextBounds(TextUtils.isEmpty(mDay) ? "0" : mDay, 0, (TextUtils.isEmpty(mDay) ? "0" : mDay).length(), bounds);
        mDayWidth = bounds.width();
        mDayHeight = bounds.height();
    }

    public String getDay(){
        return mDay;
    }

    /**
     * Renders the nine-patch at its intrinsic size into a new bitmap; returns null for a null
     * drawable.
     */
    private Bitmap ninePathDrawable2Bitmap(NinePatchDrawable npd) {
        Bitmap bitmap = null;
        if (npd != null) {
            //获取真实的透明度
            LogUtils.e("dbg","NinePatchDrawable--->width = " + npd.getIntrinsicWidth() + ",height = " + npd.getIntrinsicHeight());
            // ARGB_8888 keeps transparency for non-opaque drawables; opaque ones use RGB_565,
            // which takes half the memory per pixel.
            bitmap = Bitmap.createBitmap(npd.getIntrinsicWidth(),npd.getIntrinsicHeight(),npd.getOpacity() != PixelFormat.OPAQUE ?
                    Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            npd.setBounds(0,0,npd.getIntrinsicWidth(),npd.getIntrinsicHeight());
            npd.draw(canvas);
        }
        return bitmap;
    }

    private void init() {
        Drawable drawable = ContextCompat.getDrawable(BaseApplication.app,R.drawable.ic_report_poo);
        // Precondition: ic_report_poo must resolve to a BitmapDrawable, or this cast throws
        // ClassCastException.
        mBitmap = ((BitmapDrawable)drawable).getBitmap();

        mTextBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_poo_bg);

        mTextBgWidth = ScreenUtils.dp2px(getContext(), 18);
        mTextBgHeight = ScreenUtils.dp2px(getContext(), 15);

        NinePatchDrawable npd = (NinePatchDrawable)ContextCompat.getDrawable(BaseApplication.app,R.drawable.ic_poo_bg);
        npd.setBounds(0,0,mTextBgWidth,mTextBgHeight);
        // The helper resets the bounds to the intrinsic size, so the resulting bitmap has the
        // nine-patch's own dimensions.
        mTextBgBitmap = ninePathDrawable2Bitmap(npd);

        mDrawableWidth = ScreenUtils.dp2px(getContext(), 10);
        reservedHeight = ScreenUtils.dp2px(getContext(), 9);
        mDayMarginTop = ScreenUtils.dp2px(getContext(), 6);

        int dashWidth = ScreenUtils.dp2px(getContext(),1); //虚线的长度
        int intervalWidth = ScreenUtils.dp2px(getContext(),2.5f); //虚线的间隔
        mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDashPaint.setStyle(Paint.Style.STROKE); //必须设置为STROKE
        mDashPaint.setColor(0xffe9e9e9);
        mDashPaint.setStrokeWidth(dashWidth);
        // Dash pattern: dashWidth pixels drawn, then intervalWidth pixels skipped, starting at
        // phase 0.
        PathEffect effect = new DashPathEffect(new float[] { dashWidth, intervalWidth }, 0); //注意float[]{}第一个参数是实线长度，第二个参数是空白长度，必须为偶数个参数，否则会抛异常。
        mDashPaint.setPathEffect(effect);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.txt_size_m2));
        mTextPaint.setColor(ContextCompat.getColor(BaseApplication.app,R.color.white));

        mDayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mDayPaint.setTextSize(BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.txt_size_m2));
        mDayPaint.setColor(ContextCompat.getColor(BaseApplication.app,R.color.c999999));
    }

    /**
     * The value is parsed as an integer only at draw time, so any string is accepted here.
     */
    public void setValue(String value, float percent){
        this.mValue = value;
        this.mPercent = percent;
    }

    public String getValue(){
        return mValue;
    }

    public float getPercent(){
        return mPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        Rect bounds = new Rect();
        mDayPaint.getTextBounds(TextUtils.isEmpty(mDay) ? "0" : mDay, 0, (TextUtils.isEmpty(mDay) ? "0" : mDay).length(), bounds);
        int dayWidth = bounds.width();
        int dayHeight = bounds.height();
        mDayHeight = dayHeight;
        // The baseline sits mDayMarginBottom above the bottom edge. Horizontal centring uses the
        // width measured in setDay, not the bounds just computed.
        canvas.drawText(mDay, (w - mDayWidth) / 2, h - mDayMarginBottom, mDayPaint);

        Path path = new Path();
        // The line runs from the top of the label band up to reservedHeight. Example: h=200, label
        // height 20, top margin 12, bottom margin 2 gives a start at y=166.
        path.moveTo(w / 2, h - mDayHeight - mDayMarginTop - mDayMarginBottom);
        path.lineTo(w / 2, reservedHeight);
        canvas.drawPath(path, mDashPaint);

        try {
            // A null or non-numeric value throws here and is caught below, so only the label and
            // dashed line are drawn.
            int count = Integer.parseInt(mValue);
            if(count != 0) {
                // At most four icons are drawn, each stepping up by one icon height plus 8dp.
                // Example: base 166, icon 20, gap 16 puts the icon tops at 146, 110, 74 and 38.
                for (int i = 0; i < (count > 4 ? 4 : count); i++) {
                    canvas.drawBitmap(mBitmap, (w - mBitmap.getWidth()) / 2, h - mDayHeight - mDayMarginTop - mDayMarginBottom - mBitmap.getHeight() - (ScreenUtils.dp2px(getContext(), 8f) + mBitmap.getHeight()) * i, new Paint());
                }

                if(count > 4) {

                    // The badge takes slot index 4, directly above the fourth icon; with the
                    // numbers above, its top is at 166-20-36*4=2.
                    canvas.drawBitmap(mTextBgBitmap, (w - mTextBgBitmap.getWidth()) / 2, h - mDayHeight - mDayMarginTop - mDayMarginBottom - mBitmap.getHeight() - (ScreenUtils.dp2px(getContext(), 8f) + mBitmap.getHeight()) * 4, new Paint());

                    Rect rect = new Rect();
                    String str = "×" + mValue;
                    mTextPaint.getTextBounds(str, 0, str.length(), rect);
                    int textWidth = rect.width();
                    int textHeight = rect.height();

                    // The baseline is the badge top plus half the badge height plus half the text
                    // height, which centres the text vertically inside the badge.
                    canvas.drawText(str, (w - textWidth) / 2, mTextBgBitmap.getHeight() / 2 + h + textHeight / 2 - mDayHeight - mDayMarginTop - mDayMarginBottom - mBitmap.getHeight() - (ScreenUtils.dp2px(getContext(), 8f) + mBitmap.getHeight()) * 4, mTextPaint);
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * mDayHeight comes from the last setDay or onDraw call.
     */
    public int getDayHeightAndMarginTop(){
        int height = mDayMarginTop + mDayHeight;
        return height;
    }
}
