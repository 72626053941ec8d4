/*
 * Shows one pet's weight history on a scrollable line chart and lets the user switch among a given
 * list of pets or open a weight-update screen. The launch method puts the selected pet and the
 * full list into the intent. onSafeCreate reads them back, closes the screen if either is missing,
 * and builds the views. onSafePostCreate scrolls the chart to today, subscribes to the common
 * event bus and requests weight data, and both cached and fresh results redraw the chart. A
 * weight-update event for the selected pet starts a new request and refreshes the shown weight,
 * and destroy unsubscribes and cancels the request.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.TimeUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlPetWeightListBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.BowlPetWeightUpdateEvent;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.bowl.view.LineChartRecyclerView;
import dravidor.client.android.hardware.ui.bowl.view.WeightLineChart;
import dravidor.client.android.hardware.uilibrary.publicview.PetListSlideView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 宠物体重记录
 */
public class BowlWeightStatisticsDetailActivity extends PetstarActivity {

    /**
     * Intent extra keys shared by launch and onSafeCreate, so both sides must use the same names.
     */
    private static final String KEY_SELECT  = "select";
    private static final String KEY_PETLIST  = "petList";
    /**
     * Pets the user can switch between, taken from the intent; onSafeCreate finishes the activity
     * if this is null or empty.
     */
    private List<PetBean>           mPetList;
    /**
     * Pet whose weight is shown; the chart request, the icon and the current-weight label all
     * follow it.
     */
    private PetBean                 mSelectPet;
    private LineChartRecyclerView   mLineChartRecyclerView;
    private WeightLineChart mLineChart;
    private TextView                mDateTv;
    private TextView                mWeightUpdateTv;
    private TextView                mCurrentWeightTv;
    private PetListSlideView        mPetChoiceView;
    private FrescoImageView         mSelectPetIcon;

    /**
     * Handle of the current weight request; it is cancelled before each new request and on
     * destroy.
     */
    private Controller mWeightController;

    /**
     * Does nothing when activity is null; the list is cast to Serializable, so the List passed in
     * must be serializable at runtime or the cast throws.
     */
    public static void launch(Activity activity, PetBean select, List<PetBean> petList){
        if(activity != null){
            Intent intent = new Intent(activity, BowlWeightStatisticsDetailActivity.class);
            intent.putExtra(KEY_SELECT, select);
            intent.putExtra(KEY_PETLIST, (Serializable)petList);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_bowl_weight_statistics_detail);
        mPetList = (List<PetBean>)getIntent().getSerializableExtra(KEY_PETLIST);
        mSelectPet = (PetBean)getIntent().getSerializableExtra(KEY_SELECT);
        // Returning before initTitleBar and initView means the views are only set up when both the
        // selected pet and a non-empty list arrived.
        if(mSelectPet == null || mPetList == null || mPetList.isEmpty()) {
            finish();
            return;
        }
        initTitleBar();
        initView();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        mLineChart.scrollToToday();
        // Registering before the first request means update events are received from this point
        // on.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        getWeightStatisticsRequest();
    }

    private void initView(){
        mLineChartRecyclerView = (LineChartRecyclerView) findViewById(R.id.lineChartRecyclerView);
        mDateTv = (TextView)findViewById(R.id.date_tv);

        mWeightUpdateTv = (TextView)findViewById(R.id.weight_update_tv);
        mCurrentWeightTv = (TextView)findViewById(R.id.current_weight_tv);

        mLineChart = new WeightLineChart(mLineChartRecyclerView, false) {
        };

        // Each scroll sets the header to the year and month of the chart's first date, read from
        // it as milliseconds.
        mLineChartRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                long mills = mLineChart.getFirstDate();
                String dateText = String.format(PetStringUtil.getString(R.string.year_month_format),
                        TimeUtils.getYear(mills), TimeUtils.getMonth(mills));
                mDateTv.setText(dateText);
            }
        });

        mWeightUpdateTv.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                if(mSelectPet != null) {
                    WeightUpdateActivity.launch(getActivity(), mSelectPet);
                    // Records a usage statistic only when the update screen is actually opened.
                    HardwareStatistics.addStatisticEvent(11004069);
                }
            }
        });
        // The label starts from the weight stored on the passed pet and is kept in step on switch
        // and on update events.
        mCurrentWeightTv.setText(String.valueOf(mSelectPet.weightRecord));

        mPetChoiceView = (PetListSlideView)findViewById(R.id.pet_choice_view);
        // The slide-in pet list starts hidden and is only toggled from the icon click below.
        mPetChoiceView.dismiss();
        mSelectPetIcon = (FrescoImageView)findViewById(R.id.select_pet_icon);
        mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
        // With a single pet the choice marker is hidden and the icon gets no click listener, so
        // the list can never be opened.
        if(mPetList.size() == 1) {
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mSelectPetIcon.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    if(!mPetChoiceView.isShowing()) {
                        mPetChoiceView.show();
                    } else {
                        mPetChoiceView.dismiss();
                    }
                }
            });
        }

        mPetChoiceView.setPetList(mPetList);
        mPetChoiceView.setOnPetClickListener(new PetListSlideView.OnPetSlideListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss() {

            }

            @Override
            public boolean isPetSelect(PetBean pet) {
                // Selection is decided by id, not by object identity, so a different PetBean
                // instance with the same id counts as selected.
                if(mSelectPet != null && pet.id == mSelectPet.id) {
                    return true;
                }

                return false;
            }

            @Override
            public void onPetClick(PetBean pet) {
                if(pet != null) {
                    // Tapping the already-selected pet does nothing, and the list stays open.
                    if(mSelectPet.id != pet.id) {
                        mSelectPet = pet;
                        mPetChoiceView.dismiss();
                        mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
                        // The chart is refreshed by a new request; the label reads weightRecord
                        // from the list entry, which the update event handler keeps current.
                        getWeightStatisticsRequest();
                        mCurrentWeightTv.setText(String.valueOf(mSelectPet.weightRecord));
                    }
                }

            }
        });
    }

    /**
     * Cancels any earlier request, then asks BowlController for the logged-in account's weights
     * for the selected pet id. A cached result and then the fresh result are each passed to the
     * chart, and an error shows its detail text as a toast. Does nothing if no pet is selected.
     */
    private void getWeightStatisticsRequest(){
        if(mSelectPet != null){
            cancelController(mWeightController);
            mWeightController = BowlController.getInstance().getPetWeight(getLoginAccount(), mSelectPet.id, new Listener<BowlPetWeightListBean>() {
                @Override
                public void onCacheComplete(Controller controller, BowlPetWeightListBean bowlPetWeightListBean) {
                    super.onCacheComplete(controller, bowlPetWeightListBean);
                    mLineChart.notifyUpdate(bowlPetWeightListBean);
                }

                @Override
                public void onNext(Controller controller, BowlPetWeightListBean bowlPetWeightListBean) {
                    super.onNext(controller, bowlPetWeightListBean);
                    mLineChart.notifyUpdate(bowlPetWeightListBean);
                }

                @Override
                public void onError(Controller controller, ClientException clientException) {
                    super.onError(controller, clientException);
                    ToastUtils.show(getContext(), clientException.getDetail());
                }
            });
            // Registering ties the request to this activity so cancelController can stop it later.
            registController(mWeightController);
        }
    }

    /**
     * Only acts when no pet is selected. It looks up the last pet id stored for the account, where
     * -1 means none. If that id is in the list, that pet is used; otherwise the first pet is
     * chosen and its id saved. Example: list ids 5 and 7 with stored id 9 gives pet 5, and 5 is
     * saved.
     */
    private void initSelectPet() {
        if(mSelectPet == null) {
            long lastPetId = BowlPreferencesStore.getLastWeightStatisticsDetailPet(getLoginAccount());
            if(lastPetId != -1) {
                for(PetBean pet: mPetList) {
                    if(pet.id == lastPetId) {
                        mSelectPet = pet;
                        break;
                    }

                }

                if(mSelectPet == null){
                    mSelectPet = mPetList.get(0);
                    BowlPreferencesStore.saveLastWeightStatisticsDetailPet(getLoginAccount(), mSelectPet.id);
                }
            } else {
                mSelectPet = mPetList.get(0);
                BowlPreferencesStore.saveLastWeightStatisticsDetailPet(getLoginAccount(), mSelectPet.id);
            }
        }
    }

    /**
     * The back arrow finishes the activity through a click listener that ignores rapid repeat
     * taps.
     */
    private void initTitleBar(){
        TitleBar titleBar = (TitleBar)findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                BowlWeightStatisticsDetailActivity.this.finish();
            }
        });
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        // Matches the register call in onSafePostCreate, and the pending weight request is
        // cancelled after it.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        cancelController(mWeightController);
    }

    /**
     * Delivered on the main thread, so the handler can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BowlPetWeightUpdateEvent updateEvent){
        if(updateEvent != null){
            // Events for any pet other than the selected one are ignored.
            if(updateEvent.petId == mSelectPet.id) {
                getWeightStatisticsRequest();
                mCurrentWeightTv.setText(String.valueOf(updateEvent.weight));
                mSelectPet.weightRecord = updateEvent.weight;

                // The matching list entry is updated too, because switching back to this pet later
                // reads weightRecord from the list entry, not from the selected copy.
                final Iterator<PetBean> iterator = mPetList.iterator();
                while(iterator.hasNext()) {
                    PetBean pet = iterator.next();
                    if(pet.id ==  updateEvent.petId) {
                        pet.weightRecord = updateEvent.weight;
                        break;
                    }
                }
            }
        }
    }
}
