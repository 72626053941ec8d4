/*
 * Shows one pet's walk details for a single day, filling a walk/poo view, a step view and a
 * feeding view from one WalkInfoBean that LiuliuController fetches for the pet passed in the
 * intent and the selected day. The day starts as today by server time and changes when the
 * calendar screen returns result code 1, which triggers a fresh fetch. Between post-create and
 * release the activity is on the common event bus, and goal-step and grain-barrel events patch the
 * held bean, save it back through the controller and redraw the matching view. Taps in the child
 * views open the goal, rank, bowl and staple-food screens.
 */
package dravidor.client.android.hardware.ui.liuliu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.bean.BowlCurrentFoodBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.WalkInfoBean;
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.BowlGrainBarrelChangeEvent;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuSetGoalStepChangeEvent;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.ui.beibei.PetCalendarActivity;
import dravidor.client.android.hardware.ui.bowl.BowlMainActivity;
import dravidor.client.android.hardware.ui.bowl.BowlStapleFoodSettingActivity;
import dravidor.client.android.hardware.ui.liuliu.view.LiuliuDetailFeedView;
import dravidor.client.android.hardware.ui.liuliu.view.LiuliuDetailStepView;
import dravidor.client.android.hardware.ui.liuliu.view.LiuliuDetailWalkPetView;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LiuliuWalkPetDetailActivity extends PetstarActivity {
    /**
     * Request codes passed to the calendar and rank screens; onSafeActivityResult reacts to
     * REQUEST_CALENDAR.
     */
    public final static int REQUEST_CALENDAR = 0x01;
    public final static int REQUEST_PET_RANK = 0x04;
    private LiuliuDetailWalkPetView mLiuliuDetailWalkPetView;
    private LiuliuDetailFeedView mLiuliuDetailFeedView;
    private LiuliuDetailStepView mLiuliuDetailStepView;
    private PetBean mSelectPet;
    /**
     * Selected day as returned by PetTimeUtils.getDayMills; it is normalised the same way wherever
     * it is set, so isInToday and the fetch always see the same form.
     */
    private long mSelectTime;
    /**
     * Null until the first cache or network callback arrives; the click and event handlers read
     * its fields.
     */
    private WalkInfoBean mWalkInfoBean;
    /**
     * Kept so getWalkInfo can cancel the previous request before starting another.
     */
    private Controller mGetWalkInfoController;

    /**
     * Does nothing for a null activity; the pet travels as a Serializable extra under "petBean",
     * the key onSafeCreate reads back.
     */
    public static void launch(Activity activity, PetBean petBean){
        if (activity != null) activity.startActivity(new Intent(activity, LiuliuWalkPetDetailActivity.class).putExtra("petBean", petBean));

    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        // Without a pet the screen finishes and returns before setContentView, so no views are
        // inflated or wired.
        mSelectPet = (PetBean) getIntent().getSerializableExtra("petBean");
        if(mSelectPet == null){
            finish();
            return;
        }
        // The first shown day is the server's current time reduced to its day value.
        mSelectTime = PetTimeUtils.getDayMills(BaseApplication.getServerTime());
        setContentView(R.layout.activity_liuliu_walk_pet_detail);
        initTitleBar();
        initView();
    }

    private void initView() {
        mLiuliuDetailWalkPetView = (LiuliuDetailWalkPetView) findViewById(R.id.liuliu_detail_walk_pet_view);
        mLiuliuDetailFeedView = (LiuliuDetailFeedView) findViewById(R.id.liuliu_detail_feed_view);
        mLiuliuDetailStepView = (LiuliuDetailStepView) findViewById(R.id.liuliu_detail_step_view);
        mLiuliuDetailStepView.setLiuliuDetailStepViewCallback(new LiuliuDetailStepView.LiuliuDetailStepViewCallback() {
            @Override
            public void onGoalStepSettingClick(View v) {
                // The goal can only be edited after walk info has loaded and while the selected
                // day is today; on any other day the tap does nothing.
                if(mSelectPet != null && mWalkInfoBean != null){
                    if(isInToday(mSelectTime)){
                       LiuliuGoalStepActivity.launch(getActivity(), mSelectPet.id, mWalkInfoBean.goal);
                    }
                }
            }

            @Override
            public void onStepRankClick(View v) {
                if(mWalkInfoBean == null){
                    return;
                }
                // Passes the loaded rank and step count with the selected day and
                // REQUEST_PET_RANK.
                LiuliuStepRankActivity.launch(getActivity(),mSelectPet, mWalkInfoBean.currentRank, mWalkInfoBean.step,
                        mSelectTime, REQUEST_PET_RANK);
            }
        });
        mLiuliuDetailFeedView.setLiuliuDetailFeedViewCallback(new LiuliuDetailFeedView.LiuliuDetailFeedViewCallback() {
            @Override
            public void onToFeedClick(View view) {
                // Opens the bowl screen, then finishes the Liuliu main screen if the helper
                // reports it as the second activity and this screen if reported as top, so leaving
                // the bowl screen does not return to either.
                BowlMainActivity.launch(getActivity());
                Activity activity = ActivitiesHelper.getInstance().getSecondActivity();
                if(activity!=null && activity instanceof LiuliuMainActivity){
                    activity.finish();
                }

                activity = ActivitiesHelper.getInstance().getTopActivity();
                if(activity != null && activity instanceof LiuliuWalkPetDetailActivity){
                    activity.finish();
                }
            }

            @Override
            public void onStapleFoodSettingClick(View view) {
                if(mSelectPet != null){
                    BowlStapleFoodSettingActivity.launchFromLiuliu(getActivity(), mSelectPet.id);
                }
            }

            @Override
            public void onStapleFoodClick(View view) {
                if(mSelectPet!=null){
                    // The staple-food page URL is built from the current food stored locally for
                    // this account and pet.
                    BowlCurrentFoodBean currentFoodBean = BowlPreferencesStore.getPetFood(getLoginAccount(),mSelectPet.id);
                    PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getStapleFoodUrl(currentFoodBean), getString(R.string.choice_staple_food));
                }
            }
        });
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.walk_pet_detail));
        titleBar.setRightView(PetStringUtil.getString(R.string.pet_text_377));

        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                finish();
            }
        });
        titleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                // Opens the calendar on the currently selected day; the chosen day comes back
                // through onSafeActivityResult.
                PetCalendarActivity.launchForWalk(getActivity(),mSelectPet.id,
                        mSelectTime, REQUEST_CALENDAR);
            }
        });
    }

    /**
     * Compares day values, not raw times: if the server says today and the time given is any
     * moment yesterday, the two getDayMills results differ and the result is false.
     */
    private boolean isInToday(long time){
        long d1 = PetTimeUtils.getDayMills(BaseApplication.getServerTime());
        long d2 = PetTimeUtils.getDayMills(time);
        return d1 == d2;

    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Registered here and unregistered in onSafeRelease, so the two subscriber methods below
        // receive events only in that span.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        getWalkInfo();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    private void getWalkInfo() {
        if(mSelectPet != null){
            // The earlier request is cancelled before a new one is registered, so at most one
            // walk-info request is held in mGetWalkInfoController.
            cancelController(mGetWalkInfoController);
            registController(mGetWalkInfoController = LiuliuController.getInstance().getWalkInfo(getLoginAccount(),
                    mSelectPet.id, mSelectTime, new Listener<WalkInfoBean>(){
                        @Override
                        public void onCacheComplete(Controller controller, WalkInfoBean walkInfoBean) {
                            super.onCacheComplete(controller, walkInfoBean);
                            // Cached data is stored and drawn first; onNext later replaces it with
                            // the fetched bean using the same three setData calls.
                            mWalkInfoBean = walkInfoBean;
                            mLiuliuDetailWalkPetView.setData(walkInfoBean.walkTime,walkInfoBean.poos);
                            mLiuliuDetailStepView.setData(walkInfoBean.goal, walkInfoBean.step, walkInfoBean.currentRank);
                            mLiuliuDetailFeedView.setData(walkInfoBean.normalFeeding, walkInfoBean.currentFood);
                        }

                        @Override
                        public void onCacheFail(Controller controller) {
                            super.onCacheFail(controller);
                        }

                        @Override
                        public void onNext(Controller controller, WalkInfoBean walkInfoBean) {
                            super.onNext(controller, walkInfoBean);
                            mWalkInfoBean = walkInfoBean;
                            mLiuliuDetailWalkPetView.setData(walkInfoBean.walkTime,walkInfoBean.poos);
                            mLiuliuDetailStepView.setData(walkInfoBean.goal, walkInfoBean.step, walkInfoBean.currentRank);
                            mLiuliuDetailFeedView.setData(walkInfoBean.normalFeeding, walkInfoBean.currentFood);
                        }

                        @Override
                        public void onError(Controller controller, ClientException e) {
                            super.onError(controller, e);
                            // On failure only a toast with the error detail is shown; the views
                            // keep whatever was drawn before.
                            ToastUtils.show(getContext(), e.getDetail());
                        }
                    }));
        }
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CALENDAR){
            // The calendar signals a chosen day with the literal 1, not Activity.RESULT_OK (which
            // is -1); a missing "time" extra reads as 0.
            if(resultCode == 1){
                long selectTime = data.getLongExtra("time",0);
                // Normalised again so the refetch keys on a day value exactly as onSafeCreate
                // does.
                mSelectTime = PetTimeUtils.getDayMills(selectTime);
                getWalkInfo();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LiuliuSetGoalStepChangeEvent event) {
        if(!isDestroyedActivity()){
            // Updates the goal in the held bean, saves the whole bean for this pet and day with an
            // empty listener, then redraws only the step view.
            mWalkInfoBean.goal = event.goal;
            LiuliuController.getInstance().saveWalkInfo(getLoginAccount(), mSelectPet.id, mSelectTime, mWalkInfoBean, new Listener<>());
            mLiuliuDetailStepView.setData(mWalkInfoBean.goal, mWalkInfoBean.step, mWalkInfoBean.currentRank);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BowlGrainBarrelChangeEvent event) {
        if(!isDestroyedActivity()){
            // A barrel change that arrives before walk info has loaded is ignored.
            if(mWalkInfoBean == null){
                return;
            }
            // Only the current food changes; the bean is saved and the feed view redrawn with the
            // unchanged normal-feeding value.
            mWalkInfoBean.currentFood = event.foodBean;
            LiuliuController.getInstance().saveWalkInfo(getLoginAccount(), mSelectPet.id, mSelectTime, mWalkInfoBean, new Listener<>());
            mLiuliuDetailFeedView.setData(mWalkInfoBean.normalFeeding, mWalkInfoBean.currentFood);
        }
    }
}
