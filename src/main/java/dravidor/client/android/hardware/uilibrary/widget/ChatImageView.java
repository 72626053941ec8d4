/*
 * Draws a chat image clipped to a bubble shape. The superclass draws the picture, and an optional
 * label nine-patch is laid along the bottom edge. A mask nine-patch drawn last with DST_IN keeps
 * only the pixels where the mask is opaque. The attributes are read once in the constructor: the
 * label may be absent, while the mask falls back to a default drawable.
 */
package dravidor.client.android.hardware.uilibrary.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.uilibrary.widget.FrescoImageView;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;

/**
 * 聊天内容展示视图
 */

public class ChatImageView extends FrescoImageView {

    private NinePatchDrawable mMaskDrawable;

    private NinePatchDrawable mLabelDrawable;

    private PorterDuffXfermode mPorterDuffXfermode;

    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(context, attrs, 0, 0);
        initView();
    }

    public ChatImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr(context, attrs, defStyle, 0);
        initView();
    }

    public ChatImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttr(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initAttr(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChatImageView, defStyle, defStyleRes);
        // Index 0 is the mask and index 1 the label, and either cast fails if the resource is not
        // a nine-patch.
        mMaskDrawable = (NinePatchDrawable) typedArray.getDrawable(0);
        mLabelDrawable = (NinePatchDrawable) typedArray.getDrawable(1);

        typedArray.recycle();

        if (null == mMaskDrawable) {
            mMaskDrawable = (NinePatchDrawable) ContextCompat.getDrawable(BaseApplication.app,
                    R.drawable.chat_background_bg_img_other);
        }
    }

    private void initView() {
        mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        // DST_IN needs an offscreen layer so the mask combines with this view's own pixels rather
        // than whatever lies beneath it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mLabelDrawable != null) {
            // Stretches the label across the full width at its intrinsic height, so in a 200 by
            // 300 view with a 40-pixel label the bounds run from 0,260 to 200,300.
            mLabelDrawable.setBounds(0, getMeasuredHeight() - mLabelDrawable.getIntrinsicHeight(), getMeasuredWidth(), getMeasuredHeight());
            mLabelDrawable.draw(canvas);
        }

        // Drawn after the label so the label is clipped to the bubble as well.
        mMaskDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        mMaskDrawable.getPaint().setXfermode(mPorterDuffXfermode);
        mMaskDrawable.draw(canvas);
    }
}
