/*
 * Builds the profile tab, which shows the logged-in account's avatar, nickname, gender icon and
 * uid, a row of up to four pet icons, and entry rows that open the settings, account, pet and
 * helper-chat screens. Each time the tab becomes visible it refreshes the account and pet data,
 * asks MainActivity to reload the unread count, and, once per account when the language is Chinese
 * with a country, shows a guide tip over the helper row. Pet data comes from PetController. Both
 * the cached and the fresh result rebuild the icon row, and on error the pets stored on the
 * account are used. On release, the pending tip positioning and the pet request are both
 * cancelled.
 */
package dravidor.client.android.hardware.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.utils.BadgeUtils;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.StatisticsController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.statistics.CommonStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.GuideTipPreferencesStore;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.me.AccountInfoActivity;
import dravidor.client.android.hardware.ui.me.MyPetListActivity;
import dravidor.client.android.hardware.ui.me.SettingActivity;
import dravidor.client.android.hardware.ui.message.UserMessageActivity;
import dravidor.client.android.hardware.ui.pet.me.AddPetActivity;
import dravidor.client.android.hardware.ui.pet.me.EditPetInfoActivity;
import dravidor.client.android.hardware.uilibrary.publicview.UserAvatarView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class MeFragment extends PetstarFragment {
    private TitleBar mTitleBar;

    private View mFragmentView;
    private UserAvatarView mUserAvatarView;
    private TextView mNickNameSexTv;
    private TextView mPetsTipTv;
    private TextView mUidTv;
    private TextView mUnReadMessageCountView;
    private ScrollView mScrollView;
    private View mTipHardwareHelper;
    private View mHardwareHelperLayout;
    private ViewGroup mPetListLayout;
    private LayoutInflater mInflater;

    /**
     * Places the guide tip, which lives in the activity layout, just above the helper row's
     * on-screen position. It then shows a full-screen background whose click hides both views and
     * records that this account has seen the tip.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            int[] location = new int[2];
            mHardwareHelperLayout.getLocationOnScreen(location);
            LogUtils.e("wrh", "getLocationOnScreen x = "+ location[0] + "  y = " + location[1]);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mTipHardwareHelper.getLayoutParams();
            // The tip's top margin is the row's screen y minus 8dp. For example, a row at y = 500
            // px on a density-2 screen gives 500 - 16 = 484 px.
            lp.topMargin = location[1] - ScreenUtils.dp2px(getContext(), 8);
            mTipHardwareHelper.setLayoutParams(lp);
            mTipHardwareHelper.setVisibility(View.VISIBLE);

            final View backgroundView = getActivity().findViewById(R.id.background_layout);
            backgroundView.setVisibility(View.VISIBLE);
            backgroundView.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    mTipHardwareHelper.setVisibility(View.GONE);
                    backgroundView.setVisibility(View.GONE);
                    // Saving the flag per account keeps the tip from appearing again on later
                    // visibility changes for the same login.
                    GuideTipPreferencesStore.saveHasShowedTipHardwareHelper(getLoginAccount(), true);
                }
            });
        }
    };

    /**
     * One listener serves all the entry rows and dispatches on the view id. Any id without a case,
     * such as the notice row, does nothing.
     */
    private OnNotFastClickListener mOnclicListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View view) {
            switch (view.getId()) {
                case R.id.setting_layout:
                    SettingActivity.launch(getActivity());
                    break;
                case R.id.account_info_layout:
                    AccountInfoActivity.launch(getActivity());
                    break;
                case R.id.pets_layout:
                    Account account = getLoginAccount();
                    // An account with a null or empty pet list is sent to add a pet, and the
                    // statistics event is recorded; otherwise the pet list screen opens.
                    if (account.getPets() == null || account.getPets().isEmpty()) {
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10006056));
                        AddPetActivity.launch(getActivity());
                    } else {
                        MyPetListActivity.launch(getActivity());
                    }
                    break;
                case R.id.hardware_helper_layout:
                    // Opens a chat with a fixed user id of 13000 and the helper's nickname string.
                    UserMessageActivity.launch(getActivity(), 13000L, "http://img.petapp.example/201609/07/205da8a216d1403abcb45ae4c196c68c", PetStringUtil.getString(R.string.dravidor_helper_nickname));
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10006052));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the pet request that is in flight, so that a refresh or release can cancel it.
     */
    private Controller mGetUserPetsController;

    public static MeFragment newInstance() {
        MeFragment fragment = new MeFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onSafeCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        return mFragmentView = inflater.inflate(R.layout.fragment_me, null, false);
    }

    @Override
    public void onSafeViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onSafeViewCreated(view, savedInstanceState);
        initTitleBar();
        initView();
    }

    @Override
    protected void onSafePostResume() {
        super.onSafePostResume();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) mFragmentView.findViewById(R.id.titleBar);
        mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_1217));
        mTitleBar.setLeftViewIsGone();
    }

    private void initView() {
        mUserAvatarView = (UserAvatarView) mFragmentView.findViewById(R.id.icon);
        mNickNameSexTv = (TextView) mFragmentView.findViewById(R.id.nickName);
        // Caps the nickname width at the screen width minus 175dp, leaving room for the other
        // header items. On a 1080 px screen at density 3 this gives 1080 - 525 = 555 px.
        mNickNameSexTv.setMaxWidth(ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dp2px(getActivity(), 175));
        mUidTv = (TextView) mFragmentView.findViewById(R.id.uid);
        mPetsTipTv = (TextView) mFragmentView.findViewById(R.id.my_pet_tip);
        //添加宠物列表
        mPetListLayout = (ViewGroup) mFragmentView.findViewById(R.id.add_pets_layout);
        //未读消息
        mUnReadMessageCountView = (TextView) mFragmentView.findViewById(R.id.message_count);
        // The tip view is looked up in the activity, not in the fragment's layout, so it can be
        // drawn over the whole screen.
        mTipHardwareHelper = getActivity().findViewById(R.id.tip_hardware_helper);

        View accountInfoLayout = mFragmentView.findViewById(R.id.account_info_layout);
        View petsLayout = mFragmentView.findViewById(R.id.pets_layout);
        mHardwareHelperLayout = mFragmentView.findViewById(R.id.hardware_helper_layout);
        View noticeLayout = mFragmentView.findViewById(R.id.notice_layout);
        View settingLayout = mFragmentView.findViewById(R.id.setting_layout);

        accountInfoLayout.setOnClickListener(mOnclicListener);
        petsLayout.setOnClickListener(mOnclicListener);
        mHardwareHelperLayout.setOnClickListener(mOnclicListener);
        noticeLayout.setOnClickListener(mOnclicListener);
        settingLayout.setOnClickListener(mOnclicListener);
    }

    @Override
    protected void onSafeCheckData() {
        super.onSafeCheckData();
        // Data is only refreshed while the tab is visible, so a hidden tab does not start a pet
        // request.
        if (isVisibleToUser()) {
            refreshAccountInfo();
            refreshPetInfo();
        }
    }

    @Override
    protected void onSafeVisibilityChanged(boolean isVisibleToUser, boolean isHappenedInSetUserVisibleHintMethod) {
        super.onSafeVisibilityChanged(isVisibleToUser, isHappenedInSetUserVisibleHintMethod);
        if (isVisibleToUser) {
            checkData();
            ((MainActivity) getActivity()).reloadUnReadMessageCount();
            //精灵管家只有中文显示
            if (LanguageUtil.isCNWithCountry() && !GuideTipPreferencesStore.hasShowedTipHardwareHelper(getLoginAccount())) {
                // The tip is posted rather than run at once so that it measures the row after the
                // pending layout pass, when its screen position is known.
                mHardwareHelperLayout.post(mRunnable);
            }
        }
    }

    private void refreshAccountInfo() {
        Account loinAccount = getLoginAccount();
        mUserAvatarView.setImageURI(loinAccount.getBigIconUri());
        mNickNameSexTv.setText(loinAccount.getNickName());
        ViewUtils.setRightDrawable(mNickNameSexTv, loinAccount.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
        mUidTv.setText(String.valueOf(loinAccount.getUid()));
    }

    private void refreshPetInfo() {
        final Account account = getLoginAccount();
        // Cancelling the previous request first keeps only one request in flight, so a late, stale
        // result cannot overwrite a newer one.
        cancelController(mGetUserPetsController);
        mGetUserPetsController = PetController.getInstance().getUserPets(account, true, account.getUid(), new Listener<PetListBean>() {

            @Override
            public void onCacheComplete(Controller controller, PetListBean result) {
                super.onCacheComplete(controller, result);
                addPets(result);
            }

            @Override
            public void onNext(Controller controller, PetListBean result) {
                super.onNext(controller, result);
                addPets(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                // On failure the list is rebuilt from the pets the account already holds. If those
                // are null or empty, addPets shows the empty tip.
                PetListBean petListBean = new PetListBean();
                petListBean.pets = account.getPets();
                addPets(petListBean);
            }
        });
    }

    /**
     * Empties the icon row, then either shows the no-pets tip or adds icons for the first pets
     * only. For example, six pets give four icons, and the tip text is cleared.
     */
    private void addPets(PetListBean result) {
        mPetListLayout.removeAllViews();
        if (result == null || result.pets == null || result.pets.isEmpty()) {
            mPetsTipTv.setText(PetStringUtil.getString(R.string.pet_text_491));
        } else {
            mPetsTipTv.setText("");
            for (int i = 0; i < Math.min(4, result.pets.size()); i++) {
                addPetIconView(result.pets.get(i));
            }
        }
    }

    private void addPetIconView(final PetBean pet) {
        // getResources needs an attached activity. Once the fragment is detached, the icon is
        // silently skipped instead.
        if (getActivity() == null) {
            return;
        }
        FrescoImageView petViewItem = (FrescoImageView) mInflater.inflate(R.layout.space_pet_list_item, null);
        // The item is inflated without a parent, so it may have no layout params. In that case new
        // 26-size params are made; otherwise the existing ones are resized to the same value.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) petViewItem.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26), getResources().getDimensionPixelSize(R.dimen.img_size_26));
        } else {
            params.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
            params.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
        }
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_4);
        mPetListLayout.addView(petViewItem, params);
        petViewItem.setOnClickListener(new OnNotFastClickListener() {

            @Override
            public void onSafeClickNotFast(View v) {
                // The pet is captured when the icon is built, so each icon opens the edit screen
                // for its own pet id.
                EditPetInfoActivity.launch(getActivity(), pet.id);
            }
        });

        String avatar = pet.icon;
        // Only values starting with "http" (which includes https) are rewritten through
        // ImageDisplayer.getS60PicUrl. Other values, and empty ones, are parsed unchanged.
        if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
            avatar = ImageDisplayer.getS60PicUrl(avatar);
        }

        petViewItem.setImageURI(UriUtils.parseUri(avatar));
    }

    public void setScrollViewTop() {
        if (mScrollView != null) {
            mScrollView.scrollTo(0, 0);
        }

    }

    /**
     * Reads the count from MainActivity and sets it as the badge. The null check skips the call
     * when it comes before initView has found the badge view.
     */
    public void refreshUnReadMessageCount() {
        if (mUnReadMessageCountView != null) {
            BadgeUtils.setCount(mUnReadMessageCountView, ((MainActivity) getActivity()).getUnReadMessageCount(), 0, 0);
        }
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Removing the posted runnable stops the tip from being positioned, or the background from
        // being shown, after the fragment has been released.
        if (mHardwareHelperLayout != null && mRunnable != null) {
            mHardwareHelperLayout.removeCallbacks(mRunnable);
        }
        cancelController(mGetUserPetsController);
    }
}
