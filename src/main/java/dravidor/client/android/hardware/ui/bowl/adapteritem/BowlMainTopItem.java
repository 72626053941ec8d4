/*
 * Header row of the bowl main list showing today's eaten amount, the current pet's icon with a
 * choice marker, links to diet monitoring, staple food and daily feed details, and an animated
 * ring. Clicks on the links share one OnNotFastClickListener that dispatches by view id to
 * abstract hooks, most of them gated by onClickInterceptor. setData and setNoData flip the same
 * four views between a loaded state and a not-bound state, and checkStapleFoodVisibility shows one
 * of two layouts depending on LanguageUtil.isCNWithCountry. release stops the ring animation.
 */
package dravidor.client.android.hardware.ui.bowl.adapteritem;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.anim.RingAnimatorViewView;

public abstract class BowlMainTopItem extends AdapterHeadItem {

    private TextView mEatTodayTv;
    private FrescoImageView mPetIconIv;
    private View mChoicePetPoint;
    private View mStapleFoodTv;
    private View mDietMonitoringTv;
    private View mPetIconLayout;
    private TextView mDailyFeedDetailTv;
    private View mNotBindDeviceTip;
    private View mLine;
    private View mEatTodayUnitTv;
    private RingAnimatorViewView mCircleShadowView;
    private ObjectAnimator animator;

    public BowlMainTopItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_bowl_main_top;
    }


    @Override
    public void onBindViews(View root) {
        // onBindViews must run before onSetViews and the setters, which use these fields without
        // null checks; only the ring methods check for null.
        mEatTodayTv = (TextView) root.findViewById(R.id.eat_today_tv);
        mPetIconLayout = root.findViewById(R.id.pet_icon_layout);
        mPetIconIv = (FrescoImageView) root.findViewById(R.id.pet_icon_sd);
        mChoicePetPoint = root.findViewById(R.id.choice_pet_point);
        mDailyFeedDetailTv = (TextView) root.findViewById(R.id.daily_feed_detail_tv);
        mNotBindDeviceTip = root.findViewById(R.id.not_bind_device_tip);
        mEatTodayUnitTv = root.findViewById(R.id.eat_today_unit_tv);
        mDietMonitoringTv = root.findViewById(R.id.diet_monitoring_tv);
        mStapleFoodTv = root.findViewById(R.id.staple_food_tv);

        mCircleShadowView = (RingAnimatorViewView) root.findViewById(R.id.circleShadowView);
    }

    public void startAnimator() {
        if (mCircleShadowView != null) {
            mCircleShadowView.setVisibility(View.VISIBLE);
            // The ring animator receives 6 dp converted to pixels with the activity returned by
            // getActivity.
            mCircleShadowView.startAnimator(ScreenUtils.dp2px(getActivity(), 6));
        }
    }

    /**
     * Cancels the field animator, and stops and hides the ring that startAnimator started.
     */
    public void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (mCircleShadowView != null) {
            mCircleShadowView.stopAnimator();
            // INVISIBLE rather than GONE keeps the ring's space in the layout.
            mCircleShadowView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onUpdateViews() {

    }

    @Override
    public void onSetViews() {
        // All five clickable views share one listener, so the onSafeClickNotFast branches must
        // cover every id registered here.
        mDietMonitoringTv.setOnClickListener(mOnClickListener);
        mStapleFoodTv.setOnClickListener(mOnClickListener);
        mPetIconLayout.setOnClickListener(mOnClickListener);
        mDailyFeedDetailTv.setOnClickListener(mOnClickListener);
        // This is the layout checkStapleFoodVisibility shows outside the CN case, and it opens the
        // same diet monitoring hook as diet_monitoring_tv.
        root.findViewById(R.id.layout_diet_monitoring_abroad).setOnClickListener(mOnClickListener);
    }

    private OnNotFastClickListener mOnClickListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View v) {
            // Each branch except daily feed detail first asks onClickInterceptor, and a false
            // answer drops the click.
            if (v.getId() == R.id.diet_monitoring_tv) {
                if (onClickInterceptor()) {
                    onClickDietMonitoring();
                }
            } else if (v.getId() == R.id.staple_food_tv) {
                if (onClickInterceptor()) {
                    onClickStapleFood();
                }

            } else if (v.getId() == R.id.pet_icon_layout) {
                if (onClickInterceptor()) {
                    onClickPetIconLayout(v);
                }
            } else if (v.getId() == R.id.daily_feed_detail_tv) {
                // The daily feed detail link skips onClickInterceptor and goes straight to its
                // hook.
                onClickDailyFeedDetail();
            } else if (v.getId() == R.id.layout_diet_monitoring_abroad) {
                if (onClickInterceptor()) {
                    onClickDietMonitoring();
                }

            }
        }
    };

    /**
     * A false return swallows clicks on the diet monitoring, staple food, pet icon and abroad
     * views.
     */
    public abstract boolean onClickInterceptor();

    public abstract void onClickDietMonitoring();

    public abstract void onClickPetIconLayout(View v);

    public abstract void onClickStapleFood();

    public abstract void onClickDailyFeedDetail();

    public abstract void onLoadFailClick();

    public void setNoData() {
        // Shows the no_data string in place of the amount, hides the unit, feed detail link and
        // pet icon, and reveals the not-bound tip; setData sets these same four visibilities the
        // other way.
        mEatTodayUnitTv.setVisibility(View.GONE);
        mEatTodayTv.setText(PetStringUtil.getString(R.string.no_data));

        mNotBindDeviceTip.setVisibility(View.VISIBLE);
        mDailyFeedDetailTv.setVisibility(View.GONE);
        mPetIconLayout.setVisibility(View.GONE);
    }

    public void setData(int eatToday) {
        // The amount is shown as a plain integer, so 125 becomes "125", with the unit view made
        // visible beside it.
        mEatTodayTv.setText(String.valueOf(eatToday));

        mEatTodayUnitTv.setVisibility(View.VISIBLE);
        mNotBindDeviceTip.setVisibility(View.GONE);
        mDailyFeedDetailTv.setVisibility(View.VISIBLE);
        mPetIconLayout.setVisibility(View.VISIBLE);
    }

    public void setPetIcon(Uri uri) {
        mPetIconIv.setImageURI(uri);

    }

    public void setPetIconPointGone() {
        // INVISIBLE, not GONE, keeps the marker's space in the layout.
        mChoicePetPoint.setVisibility(View.INVISIBLE);
    }

    public void setPetIconPointVisible() {
        mChoicePetPoint.setVisibility(View.VISIBLE);
    }

    /**
     * Supplies the activity that startAnimator uses to convert the ring size to pixels.
     */
    public abstract Activity getActivity();

    public void checkStapleFoodVisibility() {
        // After this call exactly one of layout_category and layout_diet_monitoring_abroad is
        // visible.
        if (LanguageUtil.isCNWithCountry()) {
            root.findViewById(R.id.layout_category).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layout_diet_monitoring_abroad).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.layout_category).setVisibility(View.GONE);
            root.findViewById(R.id.layout_diet_monitoring_abroad).setVisibility(View.VISIBLE);
        }
    }

    public void release() {
        // Only the ring is stopped; listeners and bound views stay in place.
        stopAnimator();
    }
}
