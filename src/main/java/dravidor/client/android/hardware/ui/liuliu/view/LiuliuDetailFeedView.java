/*
 * Vertical panel that inflates its own layout, shows a suggested feeding amount and the current
 * staple food, and reports taps on three areas to a callback. setData only fills the two texts.
 * All taps go through one shared OnNotFastClickListener, which works out the tapped area by
 * comparing view identity. While no callback is set, taps are ignored.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlCurrentFoodBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class LiuliuDetailFeedView extends LinearLayout {
    private TextView mSuggestedFeedingTv;
    private TextView mCurrentStapleFoodTv;
    /**
     * These three views are the clickable areas; the listener compares the clicked view against
     * them by reference.
     */
    private View mToFeedView;
    private View mStapleFoodSettingViwe;
    private View mStapleFoodView;

    private LiuliuDetailFeedViewCallback mLiuliuDetailFeedViewCallback;

    public LiuliuDetailFeedView(Context context) {
        super(context);
        init(context);
    }

    public LiuliuDetailFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LiuliuDetailFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LiuliuDetailFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The amount is shown as a bare integer. A null bean shows the to_set text in place of a food
     * name.
     */
    public void setData(int suggestedFeeding, BowlCurrentFoodBean bowlCurrentFoodBean) {
        mSuggestedFeedingTv.setText(String.valueOf(suggestedFeeding));
        if (bowlCurrentFoodBean != null) {
            mCurrentStapleFoodTv.setText(bowlCurrentFoodBean.foodName);
        } else {
            mCurrentStapleFoodTv.setText(PetStringUtil.getString(R.string.to_set));
        }
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this view, and
     * looks up every view the other methods use. Each constructor calls it, so setData is safe
     * after construction.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_liuliu_detail_feed, this, true);
        setOrientation(LinearLayout.VERTICAL);

        mSuggestedFeedingTv = (TextView) findViewById(R.id.tv_suggested_feeding);
        mCurrentStapleFoodTv = (TextView) findViewById(R.id.tv_current_staple_food);

        mToFeedView = findViewById(R.id.view_to_feed);
        mStapleFoodSettingViwe = findViewById(R.id.layout_staple_food_setting);
        mStapleFoodView = findViewById(R.id.layout_staple_food);

        mToFeedView.setOnClickListener(mOnClickListener);
        mStapleFoodSettingViwe.setOnClickListener(mOnClickListener);
        mStapleFoodView.setOnClickListener(mOnClickListener);
    }

    /**
     * Assigned by a field initializer, which runs before any constructor body, so it is already
     * non-null when init attaches it to the views.
     */
    private OnClickListener mOnClickListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View view) {
            // Each branch checks for a callback first because one may never have been set, or may
            // have been cleared with null.
            if (view == mToFeedView) {
                if (mLiuliuDetailFeedViewCallback != null) {
                    mLiuliuDetailFeedViewCallback.onToFeedClick(view);
                }
            } else if (view == mStapleFoodSettingViwe) {
                if (mLiuliuDetailFeedViewCallback != null) {
                    mLiuliuDetailFeedViewCallback.onStapleFoodSettingClick(view);
                }
            } else if (view == mStapleFoodView) {
                if (mLiuliuDetailFeedViewCallback != null) {
                    mLiuliuDetailFeedViewCallback.onStapleFoodClick(view);
                }
            }
        }
    };

    /**
     * Implemented by the hosting screen to react to the feed, staple-food-setting and staple-food
     * areas.
     */
    public interface LiuliuDetailFeedViewCallback {
        void onToFeedClick(View view);
        void onStapleFoodSettingClick(View view);
        void onStapleFoodClick(View view);
    }

    /**
     * Passing null stops taps from being forwarded.
     */
    public void setLiuliuDetailFeedViewCallback(LiuliuDetailFeedViewCallback liuliuDetailFeedViewCallback) {
        this.mLiuliuDetailFeedViewCallback = liuliuDetailFeedViewCallback;
    }
}
