/*
 * Shows one pet's daily diet statistics as a scrollable line chart, lets the user switch among the
 * pets passed in the launch intent, and opens feed settings or one day's feed detail. launch packs
 * the selected pet and the pet list into the intent, and onSafeCreate reads them back and closes
 * at once if either is missing, so later code can rely on mSelectPet and mPetList being set. After
 * the views are built, onSafePostCreate registers for events, scrolls the chart to today and
 * requests statistics. Each pet switch repeats that request. A FeedSettingEvent for the current
 * pet rewrites the shown range and the cached statistics.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.TimeUtils;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlDailyStatisticListBean;
import dravidor.client.android.hardware.library.bean.BowlFeedGuideBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.FeedSettingEvent;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.bowl.view.LineChart;
import dravidor.client.android.hardware.ui.bowl.view.LineChartRecyclerView;
import dravidor.client.android.hardware.uilibrary.publicview.PetListSlideView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class BowlDietStatisticsDetailActivity extends PetstarActivity {
    private static final String KEY_PETLIST = "petList";
    private static final String KEY_SELECT = "select";
    private static final String KEY_NORMALRANGE = "normalRange";

    private FrescoImageView mSelectPetIcon;
    private PetListSlideView mPetChoiceView;

    /**
     * Handle of the statistics request in flight, kept so that a new request or onSafeDestroy can
     * cancel it before its callbacks reach the views.
     */
    private Controller mGetDietStatisticsController;

    private LineChartRecyclerView mLineChartRecyclerView;
    private TextView mDateTv;
    private TextView mDailyConsumptionAverageTv;
    private TextView mFloatSettingTv;

    private LineChart mLineChart;

    private List<PetBean> mPetList;
    private PetBean mSelectPet;
    /**
     * Latest statistics for mSelectPet, from cache or network; it stays null until the first
     * callback, and both the feed-setting click and the event handler check for that.
     */
    private BowlDailyStatisticListBean mBowlDailyStatisticListBean;

    /**
     * The list goes through a Serializable cast, so the caller must pass a serializable List
     * implementation such as ArrayList. A null activity makes the call do nothing.
     */
    public static void launch(Activity activity, PetBean select, List<PetBean> petBeanList) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, BowlDietStatisticsDetailActivity.class)
                    .putExtra(KEY_SELECT, select).putExtra(KEY_PETLIST, (Serializable) petBeanList));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_bowl_diet_statistics_detail);
        mPetList = (List<PetBean>) getIntent().getSerializableExtra(KEY_PETLIST);
        mSelectPet = (PetBean) getIntent().getSerializableExtra(KEY_SELECT);
        // Both extras are required, because the icon, the chart clicks and the requests all read
        // the selected pet and the list; without them the screen closes before any view is set up.
        if (mSelectPet == null || (mPetList == null || mPetList.isEmpty())) {
            finish();
            return;
        }
        initTitleBar();
        initView();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Registered here, after initView has created mLineChart and the labels the handler writes
        // to; onSafeDestroy unregisters it.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        // Puts the chart on today before the request starts; the result arrives later through
        // notifyUpdate.
        mLineChart.scrollToToday();
        getDietStatisticsRequest();
    }

    private void initView() {
        mLineChartRecyclerView = (LineChartRecyclerView) findViewById(R.id.lineChartRecyclerView);
        mDateTv = (TextView) findViewById(R.id.date_tv);
        mFloatSettingTv = (TextView) findViewById(R.id.float_setting_tv);
        mDailyConsumptionAverageTv = (TextView) findViewById(R.id.dietary_range_tv);

        // A day tap opens that day's feed detail for mSelectPet, read at click time so that it
        // follows pet switches.
        mLineChart = new LineChart(mLineChartRecyclerView, false) {
            @Override
            public void onDayClick(long time) {
                if (mSelectPet != null) {
                    BowlDailyFeedDetailActivity.launch(getActivity(), mSelectPet, time);
                }
            }
        };

        // On each scroll the header is rebuilt from mLineChart.getFirstDate(), formatting its year
        // and month with the year_month_format string.
        mLineChartRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                long firstTime = mLineChart.getFirstDate();
                String timeText = String.format(PetStringUtil.getString(R.string.year_month_format),
                        TimeUtils.getYear(firstTime), TimeUtils.getMonth(firstTime));
                mDateTv.setText(timeText);
            }
        });

        mFloatSettingTv.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Passes the loaded user range, or null while no statistics have arrived, so the
                // settings screen starts from the value on display.
                FeedSettingActivity.launch(getActivity(), mSelectPet.id, mBowlDailyStatisticListBean == null ? null : mBowlDailyStatisticListBean.userRange);
                HardwareStatistics.addStatisticEvent(11004068);
            }
        });

        mPetChoiceView = (PetListSlideView) findViewById(R.id.pet_choice_view);
        // The pet picker starts hidden; the icon listener below shows or hides it.
        mPetChoiceView.dismiss();

        mSelectPetIcon = (FrescoImageView) findViewById(R.id.select_pet_icon);
        mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
        // With one pet there is nothing to switch to, so the hint is hidden and the icon gets no
        // click listener; INVISIBLE keeps its layout space.
        if (mPetList.size() == 1) {
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mSelectPetIcon.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    if (!mPetChoiceView.isShowing()) {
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
            public void onPetClick(PetBean petBean) {
                // A tap on the pet already selected does nothing, which avoids a needless request.
                // A different pet closes the picker, swaps the icon and fetches that pet's
                // statistics.
                if (petBean != null && mSelectPet.id != petBean.id) {
                    mSelectPet = petBean;
                    mPetChoiceView.dismiss();
                    mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
                    getDietStatisticsRequest();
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
                // The picker highlights a row by matching its id against the current pet.
                return mSelectPet != null && petBean.id == mSelectPet.id;
            }
        });
    }

    /**
     * Cancels the previous request first, so a slow reply for the old pet cannot overwrite the new
     * pet's chart. The listener may get a cached result through onCacheComplete and then a fresh
     * one through onNext. Both store the bean, redraw the chart and show userRange, or "--" when
     * it is empty.
     */
    private void getDietStatisticsRequest() {
        if (mSelectPet != null) {
            cancelController(mGetDietStatisticsController);
            mGetDietStatisticsController = BowlController.getInstance().getDailyStatistics(getLoginAccount(), mSelectPet.id, new Listener<BowlDailyStatisticListBean>() {

                @Override
                public void onCacheComplete(Controller controller, BowlDailyStatisticListBean result) {
                    super.onCacheComplete(controller, result);
                    mBowlDailyStatisticListBean = result;
                    mLineChart.notifyUpdate(result);
                    mDailyConsumptionAverageTv.setText(TextUtils.isEmpty(result.userRange) ? "--" : result.userRange);
                }

                @Override
                public void onNext(Controller controller, BowlDailyStatisticListBean result) {
                    super.onNext(controller, result);
                    mBowlDailyStatisticListBean = result;
                    mLineChart.notifyUpdate(result);
                    mDailyConsumptionAverageTv.setText(TextUtils.isEmpty(result.userRange) ? "--" : result.userRange);
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    super.onError(controller, e);
                    // Errors only show a toast, so the chart keeps whatever it last drew, which
                    // may be the cached result.
                    ToastUtils.show(getContext(), e.getDetail());
                }
            });
            registController(mGetDietStatisticsController);
        }
    }

    private void initSelectPet() {
        if (mSelectPet == null) {
            long previousPetId = BowlPreferencesStore.getLastDietStatisticsDetailPet(getLoginAccount());
            if (previousPetId != -1) {
                for (PetBean petBean : mPetList) {
                    if (petBean.id == previousPetId) {
                        mSelectPet = petBean;
                        break;
                    }
                }
                if (mSelectPet == null) {
                    mSelectPet = mPetList.get(0);
                    BowlPreferencesStore.saveLastDietStatisticsDetailPet(getLoginAccount(), mSelectPet.id);
                }
            } else {
                mSelectPet = mPetList.get(0);
                BowlPreferencesStore.saveLastDietStatisticsDetailPet(getLoginAccount(), mSelectPet.id);
            }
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

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Cancelling here stops a late reply from updating views of a destroyed activity.
        cancelController(mGetDietStatisticsController);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedSettingEvent event) {
        // Events for other pets are ignored.
        if (event != null && event.petId == mSelectPet.id) {
            // The statistics may not have loaded yet when the setting is saved
            if (mBowlDailyStatisticListBean != null) {
                // Writes the new range into the loaded bean and saves it to the statistics cache,
                // so the next cached load for this pet shows the updated range rather than the old
                // one.
                mBowlDailyStatisticListBean.userRange = event.userRange;
                BowlController.getInstance().saveDailyStatisticsCache(getLoginAccount(), event.petId, mBowlDailyStatisticListBean, null);
            }
            // The label is updated even when no statistics have loaded yet.
            mDailyConsumptionAverageTv.setText(TextUtils.isEmpty(event.userRange) ? "--" : event.userRange);
        }
    }

    private void getFeedGuide() {
        BowlController.getInstance().getFeedGuide(getLoginAccount(), mSelectPet.id, new Listener<BowlFeedGuideBean>() {

            @Override
            public void onNext(Controller controller, BowlFeedGuideBean result) {
                super.onNext(controller, result);
                mDailyConsumptionAverageTv.setText(TextUtils.isEmpty(result.normalRange) ? "--" : result.normalRange);
            }
        });
    }
}
