/*
 * Shows a daily report for one of several pets: activity and sleep totals, a step curve with one
 * point per five-minute slot, and walk and poo charts over a nine-day window. The pet list arrives
 * as a serializable extra. The selected pet is the one last stored for the account in
 * LiuliuPreferencesStore, or the first in the list. After creation, and whenever another pet is
 * chosen in the slide view, getRequest starts three controller requests. Each request cancels its
 * predecessor, and both its cached and fresh results feed the same views. Choosing a pet also
 * stores it as the last pet and posts a LiuliuMainDataChangeEvent with it.
 */
package dravidor.client.android.hardware.ui.liuliu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.LiuliuHealthMonitor;
import dravidor.client.android.hardware.library.bean.LiuliuStepBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.PooCountListBean;
import dravidor.client.android.hardware.library.bean.WalkTimeListBean;
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuMainDataChangeEvent;
import dravidor.client.android.hardware.library.store.local.sharepre.LiuliuPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.ui.beibei.HealthAnimController;
import dravidor.client.android.hardware.ui.beibei.view.PetSleepView;
import dravidor.client.android.hardware.ui.bowl.view.LineChartRecyclerView;
import dravidor.client.android.hardware.ui.liuliu.view.BasicMapView;
import dravidor.client.android.hardware.ui.liuliu.view.CubicView;
import dravidor.client.android.hardware.ui.liuliu.view.LiuliuLineChart;
import dravidor.client.android.hardware.ui.liuliu.view.LiuliuPooCountChart;
import dravidor.client.android.hardware.uilibrary.publicview.PetListSlideView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LiuliuReportActivity extends PetstarActivity{

    private PetListSlideView mPetChoiceView;

    private List<PetBean> mPetList;

    private PetBean mSelectPet;

    private FrescoImageView mSelectPetIcon;

    private TextView mNormalActTv;

    private TextView mViolentActTv;

    private TextView mShadowSleepTv;

    private TextView mDepthSleepTv;

    private CubicView mCubicView;

    private TextView mSleepHoutTv;

    private TextView mSleepMinuteTv;

    private PetSleepView mPetSleepView;

    private LiuliuLineChart mWalkListChart;

    private TextView mNoWalkPetTv;

    private TextView mNoActTv;

    private LiuliuPooCountChart mPooCountChart;

    private TextView mNoPoosTv;

    private Controller mPoosTimesController;

    private Controller mWalkTimeListController;

    private Controller mHealthMonitorController;

    private boolean mIsShowError = true;

    /**
     * The list is cast to Serializable so it can travel as one extra, read back in onSafeCreate
     * under the same key.
     */
    public static void launch(Activity activity, List<PetBean> petList){
        if(activity != null){
            activity.startActivity(new Intent(activity,LiuliuReportActivity.class)
                    .putExtra("petList",(Serializable)petList));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_liuliu_report);
        // The cast is unchecked. An absent or empty list closes the screen; otherwise a pet is
        // chosen before the views that show it are built.
        mPetList = (List<PetBean>) getIntent().getSerializableExtra("petList");
        if(mPetList == null || mPetList.isEmpty()){
            finish();
        }else {
            mSelectPet = getSelectPet(mPetList);
            initTitleBar();
            initView();
        }
    }


    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mPetSleepView = (PetSleepView) findViewById(R.id.petSleepView);
        mCubicView = (CubicView) findViewById(R.id.cubic_view);
        mSleepHoutTv = (TextView)findViewById(R.id.tv_sleep_hour);
        mSleepMinuteTv = (TextView)findViewById(R.id.tv_sleep_minute);
        mDepthSleepTv = (TextView)findViewById(R.id.tv_depth_sleep);
        mShadowSleepTv = (TextView)findViewById(R.id.tv_shalldow_sleep);
        mNormalActTv = (TextView)findViewById(R.id.tv_common_activities);
        mViolentActTv = (TextView)findViewById(R.id.tv_violent_activities);

        mNoPoosTv = (TextView)findViewById(R.id.no_poos_data_tv);
        mNoWalkPetTv = (TextView) findViewById(R.id.no_walk_pet_data_tv);
        mNoActTv = (TextView) findViewById(R.id.no_act_data_tv);

        findViewById(R.id.tv_poo_tip).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                showPooTip();
            }
        });

        LineChartRecyclerView lineChartRecyclerView = (LineChartRecyclerView) findViewById(R.id.lineChartRecyclerView);
        // Walk data goes to a line chart over the recycler view. noData and hasData toggle the
        // empty-state text, and day clicks do nothing here.
        mWalkListChart = new LiuliuLineChart(lineChartRecyclerView,true){
            @Override
            public void onDayClick(long time) {

            }

            @Override
            public void noData() {
                mNoWalkPetTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void hasData() {
                mNoWalkPetTv.setVisibility(View.GONE);
            }
        };

        RecyclerView pooRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The poo chart follows the same pattern, toggling its own empty-state text.
        mPooCountChart = new LiuliuPooCountChart(pooRecyclerView,true){
            @Override
            public void noData() {
                mNoPoosTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void hasData() {
                mNoPoosTv.setVisibility(View.GONE);
            }
        };

        // The same animation controller instance is given to both the sleep view and the cubic
        // view.
        HealthAnimController mAnimController = new HealthAnimController();
        mPetSleepView.setAnimController(mAnimController);
        mCubicView.setAnimController(mAnimController);


        mPetChoiceView = (PetListSlideView) findViewById(R.id.pet_choice_view);
        // The picker starts hidden and opens only from the pet icon.
        mPetChoiceView.dismiss();
        mSelectPetIcon = (FrescoImageView) findViewById(R.id.select_pet_icon);
        mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
        // With a single pet the choice indicator is hidden and the icon gets no click listener, so
        // the picker can never be opened.
        if(mPetList.size() == 1){
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mSelectPetIcon.setOnClickListener(new OnNotFastClickListener() {

                @Override
                public void onSafeClickNotFast(View v) {
                    // Each click on the icon toggles the picker between shown and hidden.
                    if(!mPetChoiceView.isShowing()){
                        mPetChoiceView.show();
                    }else{
                        mPetChoiceView.dismiss();
                    }
                }
            });
        }

        mPetChoiceView.setPetList(mPetList);
        mPetChoiceView.setOnPetClickListener(new PetListSlideView.OnPetSlideListener() {
            @Override
            public void onPetClick(PetBean petBean) {
                // Pets are compared by id, so clicking the current pet does nothing and leaves the
                // picker open. Only a different pet triggers the save, the event and a full
                // reload.
                if(petBean != null && mSelectPet.id != petBean.id){
                    mSelectPet = petBean;
                    mPetChoiceView.dismiss();

                    // Storing the id makes getSelectPet pick this pet the next time the report
                    // opens.
                    LiuliuPreferencesStore.saveLiuliuLastPet(getLoginAccount(),mSelectPet.id);
                    mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
                    EventBusUtil.getInstance().getCommonEventBus().post(new LiuliuMainDataChangeEvent(mSelectPet));
                    getRequest();

                }
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss() {

            }

            @Override
            public boolean isPetSelect(PetBean petBean) {
                // Lets the picker mark which entry is current, matched by id.
                return mSelectPet != null && petBean.id == mSelectPet.id;
            }
        });

    }

    private void showPooTip() {
        // Shows the poo explanation with a single button; the button's callback itself is empty.
        getDialogModule().showOneButtonDialog(PetStringUtil.getString(R.string.liuliu_report_poo_tip), PetStringUtil.getString(R.string.pet_text_508), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

            }
        });
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // The first load happens after creation. Later loads come only from picking another pet in
        // onPetClick.
        getRequest();
    }

    /**
     * All three requests use mSelectPet.id at call time. Because each cancels its own previous
     * controller, switching pets quickly leaves only the newest set running.
     */
    private void getRequest() {
        getWalkTimeListRequest();
        getPoosListRequest();
        getHealthMonitorRequest();
    }

    /**
     * Converts seconds to hours and leftover minutes; seconds are dropped and minutes are not
     * zero-padded. For 5430: 5430/3600 = 1, 5430%3600 = 1830, 1830/60 = 30, giving "1h30m"; 3720
     * gives "1h2m".
     */
    private String formatTime(int time){
        int hour = time / 3600;
        int minute = time % 3600 / 60;
        return hour+"h"+minute+"m";
    }

    /**
     * Needs a non-empty list, which onSafeCreate guarantees. When the stored id matches no pet,
     * the first pet is stored and returned.
     */
    private PetBean getSelectPet(List<PetBean> bindPetList){
        long petId = LiuliuPreferencesStore.getLiuliuLastPet(getLoginAccount());
        for(PetBean bean:bindPetList){
            if(bean.id == petId){
                return bean;
            }
        }
        petId = bindPetList.get(0).id;
        LiuliuPreferencesStore.saveLiuliuLastPet(getLoginAccount(),petId);
        return bindPetList.get(0);
    }

    private void setHealthMonitorData(LiuliuHealthMonitor result) {
        // A null result leaves every view as it was, which matters because both the cache and the
        // network callbacks land here.
        if(result != null) {
            mNormalActTv.setText(formatTime(result.normalActive));
            mViolentActTv.setText(formatTime(result.deepActive));
            mShadowSleepTv.setText(formatTime(result.normalSleep));
            mDepthSleepTv.setText(formatTime(result.deepSleep));
            // Total sleep is split with the same arithmetic as formatTime. For example, normal
            // 3000 plus deep 4200 is 7200 seconds, which shows 2 hours and 0 minutes.
            mSleepHoutTv.setText(String.valueOf((result.normalSleep + result.deepSleep)/3600));
            mSleepMinuteTv.setText(String.valueOf((result.normalSleep + result.deepSleep) % 3600/60));

            // Zero total sleep takes the no-progress branch, so the ratio below never divides by
            // zero.
            if(result.normalSleep == 0 && result.deepSleep == 0){
                mPetSleepView.setNoProgress();
            }else {
                // The value passed is the deep-sleep share of total sleep. With deep 4200 of 7200
                // seconds that is about 0.583.
                mPetSleepView.setLightSleepPercent((float)result.deepSleep / (result.normalSleep + result.deepSleep));
            }

            // Without step samples, the cubic view is reset to a flat curve and the empty-state
            // text is shown.
            if(result.steps != null && !result.steps.isEmpty()){
                // The largest step count scales every y value into 0..1 in getPointList.
                int max = getMaxStep(result.steps);
                List<BasicMapView.Point> points = getPointList(result.steps,max);
                mNoActTv.setVisibility(View.GONE);
                mCubicView.setPoints(points);
            }else {
                mNoActTv.setVisibility(View.VISIBLE);
                // An empty list with max 0 still produces 288 zero points, drawing a flat line
                // instead of leaving old data.
                mCubicView.setPoints(getPointList(new ArrayList<LiuliuStepBean>(), 0));
            }
        }
    }

    /**
     * Returns 0 for an empty list or when no step count exceeds zero. getPointList then uses 0 for
     * every y.
     */
    private int getMaxStep(List<LiuliuStepBean> list){
        int maxStep = 0;
        for(LiuliuStepBean stepBean : list){
            if(maxStep < stepBean.step){
                maxStep = stepBean.step;
            }
        }
        return maxStep;
    }

    // One point per five-minute slot of the day (288 slots), zero where no step data falls in the slot
    private List<BasicMapView.Point> getPointList(List<LiuliuStepBean> list, int max){
        List<BasicMapView.Point> points = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // The step list is assumed to be in ascending time order. j advances when a sample lands
        // in the current slot, and a sample whose slot is already behind the current one is
        // skipped.
        int j = 0,size = list.size();
        slots:
        for(int i=0;i<288;i++){
            while(j < size){
                LiuliuStepBean stepBean = list.get(j);
                calendar.setTimeInMillis(stepBean.time);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // The integer division runs before widening to float, so x is a whole slot index.
                // At 08:07, 487/5 = 97. Samples from 00:00 to 00:04 give 0, which never equals i+1
                // and is always skipped as behind.
                float x = (hour * 60 + minute) / 5;
                // max == 0 is checked first so the division by max never runs with a zero divisor.
                float y = max == 0 ? 0 : (float)stepBean.step/max;
                BasicMapView.Point point = new BasicMapView.Point(x, y);
                // Slot numbers are i+1, so the 08:07 sample (x 97) is placed at i = 96. A match
                // adds the sample instead of a zero point and moves to the next slot. A second
                // sample in the same slot is then behind and gets skipped.
                if((int)point.getX() == i+1){
                    points.add(point);
                    j++;
                    continue slots;
                }
                if((int)point.getX() < i+1){
                    j++;
                    continue;
                }
                // The sample belongs to a later slot: j stays put and this slot gets a zero point.
                break;
            }
            // Every slot adds exactly one point, either the matched sample or this zero, so the
            // list always has 288 entries.
            points.add(new BasicMapView.Point(i+1, 0));
        }
        return points;
    }

    private void getHealthMonitorRequest(){
        cancelController(mHealthMonitorController);
        // The day is derived from the server time by PetTimeUtils.getDayMills. Errors only show a
        // toast, leaving whatever data was drawn before.
        registController(mHealthMonitorController = LiuliuController.getInstance().getHealthMonitor(getLoginAccount(), mSelectPet.id,
                PetTimeUtils.getDayMills(BaseApplication.getServerTime()), new Listener<LiuliuHealthMonitor>() {
                    @Override
                    public void onCacheComplete(Controller controller, LiuliuHealthMonitor result) {
                        super.onCacheComplete(controller, result);
                        setHealthMonitorData(result);
                    }

                    @Override
                    public void onNext(Controller controller, LiuliuHealthMonitor result) {
                        super.onNext(controller, result);
                        setHealthMonitorData(result);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        ToastUtils.show(getContext(),error.getDetail());
                    }
                }));
    }

    private void getPoosListRequest(){
        cancelController(mPoosTimesController);
        long endTime = TimeUtils.getDayMills(BaseApplication.getServerTime());
        // nine days back
        long startTime = endTime - 777600000L;
        // The range is the nine days before the day value from TimeUtils.getDayMills. Cached and
        // fresh results both go to notifyUpdate, which drives the chart's noData and hasData
        // callbacks.
        registController(mPoosTimesController = LiuliuController.getInstance().getPoosList(getLoginAccount(), mSelectPet.id,startTime,endTime, new Listener<PooCountListBean>(){
            @Override
            public void onCacheComplete(Controller controller, PooCountListBean result) {
                super.onCacheComplete(controller, result);
                mPooCountChart.notifyUpdate(result);
            }

            @Override
            public void onNext(Controller controller, PooCountListBean result) {
                super.onNext(controller, result);
                mPooCountChart.notifyUpdate(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                ToastUtils.show(getContext(),error.getDetail());
            }
        }));
    }

    private void getWalkTimeListRequest() {
        cancelController(mWalkTimeListController);
        long endTime = TimeUtils.getDayMills(BaseApplication.getServerTime());
        // nine days back
        long startTime = endTime - 777600000L;
        // Uses the same nine-day window and the same cache-then-network handling as the poo
        // request, feeding the walk line chart.
        registController(mWalkTimeListController = LiuliuController.getInstance().getWalkList(getLoginAccount(), mSelectPet.id,startTime,endTime, new Listener<WalkTimeListBean>(){
            @Override
            public void onCacheComplete(Controller controller, WalkTimeListBean result) {
                super.onCacheComplete(controller, result);
                mWalkListChart.notifyUpdate(result);
            }

            @Override
            public void onNext(Controller controller, WalkTimeListBean result) {
                super.onNext(controller, result);
                mWalkListChart.notifyUpdate(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                ToastUtils.show(getContext(),error.getDetail());
            }
        }));
    }

}
