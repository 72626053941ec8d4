/*
 * Inflates a delete toolbar made of a round toggle button, a menu with select-all and delete, and
 * an icon shown over the button. Each tap on the button flips isEnlarge and replays the button's
 * animation. The animation callbacks clear the icon, fade the menu with the phase, restore an icon
 * for the new state at the end, and tell the owner through the callback whether to show selection
 * boxes. The owner sets the look of the select-all and delete buttons through the setters, and it
 * receives their clicks through the same callback.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;

public class BowlFeedDeleteView extends RelativeLayout {

    /**
     * When true, the menu alpha follows 1 - phase and selection boxes are reported as hidden; when
     * false, the alpha follows phase and the boxes are reported as shown.
     */
    private boolean isEnlarge = true;// 展开，false 收起
    private BowlDeleteCircleView bowlDeleteCircleView;
    private View menuView;
    private TextView selectAllTv;
    private TextView deleteTv;
    private ImageView menuIv;

    private BowlFeedDeleteCallback callback;

    public BowlFeedDeleteView(Context context) {
        super(context);
        init();
    }

    public BowlFeedDeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BowlFeedDeleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BowlFeedDeleteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * 隐藏菜单栏并将取消键重置
     */
    public void dismiss(){
        // Forces the enlarged state and replays the animation, which reports the selection boxes
        // as hidden and drives the menu alpha with 1 - phase.
        isEnlarge = true;
        bowlDeleteCircleView.setEnlarge(isEnlarge);
        bowlDeleteCircleView.start();
    }

    private void init(){
        // Attaching to this view makes the inflated layout its children, so the findViewById calls
        // below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_bowl_feed_delete, this, true);

        menuView = findViewById(R.id.menu_layout);
        selectAllTv = findViewById(R.id.select_all_tv);
        deleteTv = findViewById(R.id.delete_tv);
        menuIv = findViewById(R.id.menu_iv);

        bowlDeleteCircleView = (BowlDeleteCircleView)findViewById(R.id.bowlDeleteCircleView);
        bowlDeleteCircleView.setEnlarge(isEnlarge);
        bowlDeleteCircleView.setCallback(new BowlDeleteCircleView.BowlDeleCallback() {
            @Override
            public void onAnimationStart() {
                // Clears the icon while animating; onAnimationEnd sets the icon for the new state.
                menuIv.setImageDrawable(null);
                if (callback != null) {
                    // The toggle has already flipped isEnlarge, so this reports the state being
                    // animated to. A null callback skips the notification.
                    callback.showOrDismissSelectBox(!isEnlarge);
                }
            }

            @Override
            public void onAnimationEnd() {
                if(isEnlarge){
                    // The enlarged state ends with the enabled delete icon, and the other state
                    // ends with the close icon.
                    menuIv.setImageResource(R.drawable.ic_delete_enable);
                }else{
                    menuIv.setImageResource(R.drawable.ic_delete_x);
                }
            }

            @Override
            public void onAnimationUpdate(float phase) {
                float alpha;
                if(isEnlarge){
                    // The two states mirror each other: the same phase p gives alpha 1 - p in one
                    // state and p in the other, e.g. p = 0.25 gives 0.75 or 0.25.
                    alpha= 1-phase;
                } else{
                    alpha=phase;
                }
                menuView.setAlpha(alpha);
            }
        });

        bowlDeleteCircleView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The state flips before the animation starts, so every animation callback reads
                // the new value.
                isEnlarge = !isEnlarge;
                bowlDeleteCircleView.setEnlarge(isEnlarge);
                bowlDeleteCircleView.start();
            }
        });

        selectAllTv.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                if (callback != null) {
                    callback.onSelectAllClick(v);
                }
            }
        });
        deleteTv.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                if (callback != null) {
                    callback.onDeleteClick(v);
                }
            }
        });
    }

    /**
     * 设置全选按钮状态
     * @param isAllSelected 是否已全选
     */
    public void setSelectAllStatus(boolean isAllSelected) {
        // If the TextView is null, the icon is left unchanged.
        if (selectAllTv != null) {

            Drawable leftDrawable;
            if (isAllSelected) {
                leftDrawable = ContextCompat.getDrawable(BaseApplication.app, R.drawable.ic_check_all_selected);
            } else {
                leftDrawable = ContextCompat.getDrawable(BaseApplication.app, R.drawable.ic_check_all_unselected);
            }

            // setCompoundDrawables draws with the drawable's current bounds, so the bounds are set
            // to its intrinsic size first or the icon would have no size.
            leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
            selectAllTv.setCompoundDrawables(leftDrawable, null, null, null);
        }
    }

    /**
     * 设置删除按钮状态
     * @param isCanDelete 是否可以删除
     */
    public void setDeleteStatus(boolean isCanDelete) {
        // A disabled TextView no longer turns taps into clicks, so taps reach onDeleteClick only
        // while deletion is allowed.
        deleteTv.setEnabled(isCanDelete);

        Drawable leftDrawable;
        if (isCanDelete) {
            leftDrawable = ContextCompat.getDrawable(BaseApplication.app, R.drawable.ic_delete_enable);
        } else {
            leftDrawable = ContextCompat.getDrawable(BaseApplication.app, R.drawable.ic_delete_disable);
        }

        leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
        deleteTv.setCompoundDrawables(leftDrawable, null, null, null);

        // The text color follows the same enabled flag as the icon.
        deleteTv.setTextColor(isCanDelete?ContextCompat.getColor(BaseApplication.app, R.color.c666666)
                :ContextCompat.getColor(BaseApplication.app, R.color.cccccc));
    }

    public void setCallback(BowlFeedDeleteCallback callback) {
        // May be null; every use of the callback checks for null first.
        this.callback = callback;
    }

    /**
     * Receives the select-all and delete clicks, and the show or hide request for selection boxes
     * that each toggle animation sends when it starts.
     */
    public interface BowlFeedDeleteCallback {

        /**
         * 全选按钮事件
         * @param v
         */
        void onSelectAllClick(View v);

        /**
         * 删除按钮事件
         * @param v
         */
        void onDeleteClick(View v);

        /**
         * 显示或者隐藏多选框
         * @param isShow
         */
        void showOrDismissSelectBox(boolean isShow);
    }

}
