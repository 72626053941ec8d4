/*
 * A compound view that inflates the grain-barrel layout and shows stored, eaten and remaining food
 * from a BowlFoodStoreBean, with a barrel graphic filled to the remaining share. setData switches
 * between an empty state (dashes, an add prompt and an empty barrel) and a filled state, and
 * setFoodSurplusDesc switches the surplus hint between a plain label and a red low-stock prompt.
 * Every tappable region shares one click listener, which looks at the tapped view's id and
 * forwards the tap to the GrainBarreCallback. Nothing is forwarded until a callback is set.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.BowlFoodStoreBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class BowlGrainBarrelView extends LinearLayout {

    /**
     * Stays null until setGrainBarreCallback is called, and each dispatch branch checks it before
     * calling it.
     */
    private GrainBarreCallback callback;
    private TextView foodSurplusTv;
    private TextView foodSurplusDesc;
    private View foodSurplusView;
    private TextView foodStoreTv;
    private TextView foodHasBeenEatenTv;
    private TextView expertsRecommendDailyFeedTv;
    private View stapleFoodTipView;
    private TextView stapleFoodTv;
    private TextView goToAddTv;
    private View stapleFoodView;
    private View expertsRecommendLayout;
    private BarrelView barrelView;
    private BowlFoodStoreBean data;

    public BowlGrainBarrelView(Context context) {
        super(context);
        initView();
    }

    public BowlGrainBarrelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Inflating with attachToRoot true makes the layout's children children of this LinearLayout,
     * so the findViewById calls below only work after that inflate. The surplus label and surplus
     * row get no listener here; setFoodSurplusDesc attaches or removes theirs.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_grain_barrel, this, true);
        this.setOrientation(LinearLayout.VERTICAL);
        stapleFoodView = findViewById(R.id.staple_food_layout);
        stapleFoodTv = (TextView) findViewById(R.id.staple_food_tv);
        foodSurplusTv = (TextView) findViewById(R.id.food_surplus_tv);
        foodSurplusDesc = (TextView) findViewById(R.id.food_surplus_desc);
        foodSurplusView = findViewById(R.id.food_surplus_layout);
        foodStoreTv = (TextView) findViewById(R.id.food_store_tv);
        foodHasBeenEatenTv = (TextView) findViewById(R.id.has_been_eaten_tv);
        expertsRecommendDailyFeedTv = (TextView) findViewById(R.id.experts_recommend_daily_feed_tv);
        stapleFoodTipView = findViewById(R.id.staple_food_tip_layout);
        goToAddTv = (TextView) findViewById(R.id.go_to_add_tv);
        expertsRecommendLayout = findViewById(R.id.experts_recommend_layout);
        barrelView = (BarrelView) findViewById(R.id.grain_barrel_layout);
        stapleFoodView.setOnClickListener(onClickListener);
        expertsRecommendLayout.setOnClickListener(onClickListener);
        goToAddTv.setOnClickListener(onClickListener);
        // Tapping the barrel reaches onGrainBarrelOnClick.
        findViewById(R.id.grain_barrel_layout).setOnClickListener(onClickListener);
    }

    /**
     * Java runs field initializers before the constructor body, so this listener already exists
     * when initView hands it to the child views. Taps arrive through OnNotFastClickListener's
     * onSafeClickNotFast rather than onClick.
     */
    private OnClickListener onClickListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View v) {
            switch (v.getId()) {
                case R.id.staple_food_layout:
                    if (callback!=null){
                        callback.onStapleFoodClick();
                    }
                    break;
                case R.id.experts_recommend_layout:
                    if (callback!=null){
                        callback.onExpertsRecommendOnClick();
                    }
                    break;
                case R.id.go_to_add_tv:
                    if (callback!=null){
                        callback.onGoToAddClick();
                    }
                    break;
                case R.id.grain_barrel_layout:
                    if (callback!=null){
                        callback.onGrainBarrelOnClick();
                    }
                    break;
                // These two ids only hold this listener while setFoodSurplusDesc(false) is in
                // effect, so the low-stock tap is only reachable in that state.
                case R.id.food_surplus_desc:
                case R.id.food_surplus_layout:
                    if (callback!=null){
                        callback.onNotEnoughPointClick();
                    }
                    break;
            }
        }
    };

    /**
     * Null data or a null storeInfo selects the empty state. Otherwise the counts come straight
     * from storeInfo and the barrel fill is the remaining share of the total.
     */
    public void setData(BowlFoodStoreBean data) {
        this.data = data;
        if (data == null || data.storeInfo == null) {
            foodSurplusView.setVisibility(View.GONE);
            foodSurplusDesc.setVisibility(View.GONE);
            stapleFoodTipView.setVisibility(View.VISIBLE);
            goToAddTv.setVisibility(View.VISIBLE);
            foodStoreTv.setText("--");
            foodHasBeenEatenTv.setText("--");
            // The surplus label and row are hidden here, so the listeners this call attaches
            // cannot be tapped in the empty state.
            setFoodSurplusDesc(false);
            expertsRecommendDailyFeedTv.setText("--");
            stapleFoodTv.setText("");
            // The first argument 0 draws the barrel as empty.
            barrelView.updateData(0, 1);
        } else {
            foodSurplusView.setVisibility(View.VISIBLE);
            foodSurplusDesc.setVisibility(View.VISIBLE);
            stapleFoodTipView.setVisibility(View.GONE);
            goToAddTv.setVisibility(View.GONE);
            foodStoreTv.setText(String.valueOf(data.storeInfo.total));
            foodHasBeenEatenTv.setText(String.valueOf(data.storeInfo.eat));
            foodSurplusTv.setText(String.valueOf(data.storeInfo.ret));
            stapleFoodTv.setText(data.storeInfo.foodName);
            expertsRecommendDailyFeedTv.setText(data.normalRange != null ? data.normalRange : "--");
            // The cast makes this a float division. For example, ret 300 and total 1200 give 0.25.
            // A total of 0 gives Infinity or NaN rather than throwing.
            float percent = (float) data.storeInfo.ret / data.storeInfo.total;
            barrelView.updateData(percent, 1);
            // An isNotice of exactly 1 selects the low-stock style. Any other value selects the
            // normal style.
            if (data.isNotice == 1) {
                setFoodSurplusDesc(false);
            } else {
                setFoodSurplusDesc(true);
            }
        }
    }

    /**
     * True shows the plain grey text and removes the click listeners from the label and the row.
     * False adds a trailing icon, red text and the shared listener.
     */
    private void setFoodSurplusDesc(boolean isEnough) {
        if (isEnough) {
            foodSurplusDesc.setCompoundDrawables(null, null, null, null);
            foodSurplusDesc.setText(PetStringUtil.getString(R.string.food_surplus));
            foodSurplusDesc.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c999999));
            foodSurplusDesc.setOnClickListener(null);
            foodSurplusView.setOnClickListener(null);
        } else {
            // setCompoundDrawables uses the drawable's own bounds, so they must be set first.
            // Without bounds the icon would draw with zero size.
            Drawable noEnoughPic = ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_point_newpaget);
            noEnoughPic.setBounds(0, 0, noEnoughPic.getIntrinsicWidth(), noEnoughPic.getIntrinsicHeight());
            foodSurplusDesc.setCompoundDrawables(null, null, noEnoughPic, null);
            foodSurplusDesc.setText(PetStringUtil.getString(R.string.food_surplus_no_enough));
            foodSurplusDesc.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.f2473d));
            foodSurplusDesc.setOnClickListener(onClickListener);
            foodSurplusView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Can be called at any time; each later tap uses whatever callback is current.
     */
    public void setGrainBarreCallback(GrainBarreCallback callback) {
        this.callback = callback;
    }

    /**
     * Has one method per tappable region. Both surplus views map to onNotEnoughPointClick.
     */
    public interface GrainBarreCallback {
        void onStapleFoodClick();

        void onExpertsRecommendOnClick();

        void onGoToAddClick();

        void onGrainBarrelOnClick();

        void onNotEnoughPointClick();
    }
}
