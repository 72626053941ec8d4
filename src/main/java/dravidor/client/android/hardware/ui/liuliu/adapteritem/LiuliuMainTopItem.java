/*
 * Header item that summarises one pet's walk status in a list. It shows walk time, steps against a
 * goal, mood stars with a tip, the last update time, the pet icon with a selection dot, and an
 * animated ring. onBindViews looks up every view once. After that, setData and setNoBindDevice
 * switch between a bound-device layout and a no-device layout. One click listener routes the four
 * tappable views to abstract callbacks that a subclass supplies. onClickInterceptor gates every
 * route except the pet icon.
 */
package dravidor.client.android.hardware.ui.liuliu.adapteritem;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.LiuliuIndexBean;
import dravidor.client.android.hardware.library.store.local.sharepre.LiuliuPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.ui.anim.RingAnimatorViewView;
import dravidor.client.android.hardware.ui.liuliu.view.LiuliuGoalView;
import dravidor.client.android.hardware.uilibrary.publicview.StarsView;

public abstract class LiuliuMainTopItem extends AdapterHeadItem {
    private TextView mMoodTipsTv;
    private TextView mViewDetailsTv;
    private TextView mWalkPetTv;
    private TextView mWalkPetTimeTv;
    private FrescoImageView mPetIconIv;
    private View mPetIconLayout;
    private LiuliuGoalView mLiuliuGoalView;
    private RingAnimatorViewView mCircleShadowView;
    private StarsView mStarsView;
    private TextView mUpdateTimeTv;
    private TextView mViewReportTv;
    private ObjectAnimator animator;
    private View mUpdateTimeLayout;
    private View mNoBindDeviceTipTv;
    private View mChoicePetPoint;

    public LiuliuMainTopItem(Activity activity, RecyclerView list) {
        super(activity, list);
    }

    public LiuliuMainTopItem(Activity activity, ListView list) {
        super(activity, list);
    }


    @Override
    public int getLayoutResId() {
        return R.layout.item_liuliu_main_top;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mUpdateTimeTv = (TextView) root.findViewById(R.id.tv_update_time);
        mWalkPetTimeTv = (TextView) root.findViewById(R.id.tv_walk_pet_time);
        mMoodTipsTv = (TextView) root.findViewById(R.id.tv_mood_tips);
        mViewDetailsTv = (TextView) root.findViewById(R.id.tv_view_details);
        mWalkPetTv = (TextView) root.findViewById(R.id.tv_walk_pet);
        mViewReportTv = (TextView) root.findViewById(R.id.tv_view_report);
        mLiuliuGoalView = (LiuliuGoalView) root.findViewById(R.id.view_liuliu_goal);
        mStarsView = (StarsView) root.findViewById(R.id.view_mood_starts);
        mPetIconLayout = root.findViewById(R.id.pet_icon_layout);
        mPetIconIv = (FrescoImageView) root.findViewById(R.id.pet_icon_sd);
        mCircleShadowView = (RingAnimatorViewView) root.findViewById(R.id.circleShadowView);
        mUpdateTimeLayout = root.findViewById(R.id.layout_update_time);
        mNoBindDeviceTipTv = root.findViewById(R.id.not_bind_device_tip);
        mChoicePetPoint = root.findViewById(R.id.choice_pet_point);
    }

    /**
     * Shows the ring and starts it with 6dp converted to pixels for the host activity's density.
     * It does nothing if onBindViews has not yet found the view.
     */
    public void startAnimator() {
        if (mCircleShadowView != null) {
            mCircleShadowView.setVisibility(View.VISIBLE);
            mCircleShadowView.startAnimator(ScreenUtils.dp2px(getActivity(), 6));
        }
    }

    /**
     * Stops and hides the ring that startAnimator started; calling this again is harmless.
     */
    public void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (mCircleShadowView != null) {
            mCircleShadowView.stopAnimator();
            mCircleShadowView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE, so the dot keeps its layout space. Like the other setters below,
     * it needs onBindViews to have run first.
     */
    public void setPetIconPointGone() {
        mChoicePetPoint.setVisibility(View.INVISIBLE);
    }

    public void setPetIconPointVisible() {
        mChoicePetPoint.setVisibility(View.VISIBLE);
    }

    public void setPetIcon(Uri uri) {
        mPetIconIv.setImageURI(uri);
    }


    /**
     * Zeroes the goal and stars and shows the no-data time text. It hides the update time, the pet
     * icon and the details link, and shows the tip. setData undoes exactly these visibility
     * changes, so the two methods can be called in either order.
     */
    public void setNoBindDevice() {
        mWalkPetTimeTv.setText(PetStringUtil.getString(R.string.no_data));
        mLiuliuGoalView.setData(0, 0);
        mUpdateTimeLayout.setVisibility(View.GONE);
        mPetIconLayout.setVisibility(View.GONE);
        mViewDetailsTv.setVisibility(View.GONE);
        mNoBindDeviceTipTv.setVisibility(View.VISIBLE);
        mStarsView.setStars(0);
    }


    public void setData(LiuliuIndexBean indexBean, long id) {
        mPetIconLayout.setVisibility(View.VISIBLE);
        mViewDetailsTv.setVisibility(View.VISIBLE);
        mNoBindDeviceTipTv.setVisibility(View.GONE);
        // The update time is read from preferences per logged-in account and id, not from
        // indexBean, so it still shows when indexBean is null.
        String updateTime = LiuliuPreferencesStore.getLiuliuUpdateTime(AccountManager.getInstance().getLoginAccount(), id);
        if (TextUtils.isEmpty(updateTime)) {
            // INVISIBLE keeps the row's height, unlike the GONE used in setNoBindDevice.
            mUpdateTimeLayout.setVisibility(View.INVISIBLE);
        } else {
            mUpdateTimeLayout.setVisibility(View.VISIBLE);
            mUpdateTimeTv.setText(updateTime);
        }
        // Every branch writes every value, so a reused view never keeps figures from an earlier
        // pet. A null bean shows zero time, zero steps, zero goal and no stars.
        if (indexBean == null) {
            mWalkPetTimeTv.setText(PetTimeUtils.timeFormat8(0));
            mLiuliuGoalView.setData(0, 0);
            mStarsView.setStars(0);
            mMoodTipsTv.setText("");
        } else {
            mWalkPetTimeTv.setText(PetTimeUtils.timeFormat8(indexBean.walkTime));
            mLiuliuGoalView.setData(indexBean.step, indexBean.goal);
            // moodStatus is optional inside a present bean and falls back to the same empty mood
            // as a null bean.
            if (indexBean.moodStatus != null) {
                mStarsView.setStars(indexBean.moodStatus.star);
                mMoodTipsTv.setText(indexBean.moodStatus.desc);
            } else {
                mStarsView.setStars(0);
                mMoodTipsTv.setText("");
            }
        }
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
        // The star margin is 5dp, converted with the application context rather than the activity.
        mStarsView.setMarginLeft(ScreenUtils.dp2px(BaseApplication.app,5));
        mViewDetailsTv.setOnClickListener(mOnClickListener);
        mWalkPetTv.setOnClickListener(mOnClickListener);
        mViewReportTv.setOnClickListener(mOnClickListener);
        mPetIconLayout.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onUpdateViews() {
        super.onUpdateViews();
    }

    /**
     * One listener serves all four views and finds the target by comparing v with each field by
     * reference.
     */
    private View.OnClickListener mOnClickListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View v) {
            if (v == mViewDetailsTv) {
                // When onClickInterceptor returns true, the click is dropped and no callback runs.
                if (!onClickInterceptor()) {
                    onViewDetailsClick(v);
                }
            } else if (v == mWalkPetTv) {
                if (!onClickInterceptor()) {
                    onWalkPetClick(v);
                }
            } else if (v == mViewReportTv) {
                if (!onClickInterceptor()) {
                    onViewReportClick(v);
                }
            } else if (v == mPetIconLayout) {
                // The pet icon is the only target that skips onClickInterceptor.
                onPetIconClick(v);
            }
        }
    };

    /**
     * Supplies the context that startAnimator uses for its dp conversion.
     */
    public abstract Activity getActivity();

    public abstract void onViewDetailsClick(View view);

    public abstract void onWalkPetClick(View view);

    public abstract void onViewReportClick(View view);

    public abstract void onPetIconClick(View view);

    /**
     * Returning true consumes clicks on details, walk and report.
     */
    public abstract boolean onClickInterceptor();
}
