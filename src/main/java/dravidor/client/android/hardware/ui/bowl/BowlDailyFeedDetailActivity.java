/*
 * Shows one pet's feed records for one day, loaded once through BowlController, under a head item
 * that displays the day's total consumption. Select mode is held in mIsShowSelectBox and in each
 * record's hasSelect flag. The delete view's callbacks and the row clicks change these, and
 * refreshSelectViews keeps the select-all and delete buttons in step with them. A confirmed delete
 * sends the selected ids; only on a true result are those rows removed locally, their consumption
 * subtracted from the total and the new total posted. One controller field holds the current
 * request so release can cancel it.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlDailyInfoBean;
import dravidor.client.android.hardware.library.bean.BowlDailyInfoListBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.FeedInfoDeleteEvent;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.bowl.adapteritem.DailyFeedDetailHeadItem;
import dravidor.client.android.hardware.ui.bowl.adapteritem.DailyFeedDetailItem;
import dravidor.client.android.hardware.ui.bowl.view.BowlFeedDeleteView;
import dravidor.client.android.hardware.ui.bowl.view.TimeLineRecycleView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * One day's feed records of a pet on a time line, with the day's total on top. The delete button
 * switches to a multi-select mode; deleting posts FeedInfoDeleteEvent so the bowl home refreshes.
 */
public class BowlDailyFeedDetailActivity extends PetstarActivity {

    private PetBean mPet;
    /**
     * The day shown, in milliseconds as passed to launch, or 0 if the extra is missing; used for
     * the title, the load request and the delete event.
     */
    private long mDayMillis;
    /**
     * The total the head item shows; set from the server result, then lowered locally after each
     * successful delete.
     */
    private int mTotalConsumption;
    /**
     * Whether rows show select boxes; every row reads it through isShowSelectBox, and onClickItem
     * only toggles selection while it is true.
     */
    private boolean mIsShowSelectBox;
    private FeedAdapter mAdapter;
    private DailyFeedDetailHeadItem mHeadItem;
    private BowlFeedDeleteView mFeedDeleteView;
    /**
     * The one request in flight, either the load or a delete; replaced when a delete starts and
     * cancelled on release.
     */
    private Controller mController;

    /**
     * A null activity does nothing; the pet and day travel as extras under the same keys that
     * onSafeCreate reads.
     */
    public static void launch(Activity activity, PetBean pet, long dayMillis) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, BowlDailyFeedDetailActivity.class)
                    .putExtra("petBean", pet).putExtra("dayMillis", dayMillis));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mPet = (PetBean) getIntent().getSerializableExtra("petBean");
        mDayMillis = getIntent().getLongExtra("dayMillis", 0);
        // Returns before setContentView, so no view is built for an intent without a pet.
        if (mPet == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_bowl_daily_feed_detail);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(TimeUtils.timeFormat3(mDayMillis));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });

        TimeLineRecycleView recyclerView = (TimeLineRecycleView) findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The head item reads the total back through this override, so the field is what it
        // displays.
        mHeadItem = new DailyFeedDetailHeadItem(getActivity(), recyclerView) {
            @Override
            public int getTotalConsumption() {
                return mTotalConsumption;
            }
        };
        // Starts with no rows; they arrive when the load in onSafePostCreate succeeds.
        mAdapter = new FeedAdapter(null);
        recyclerView.setAdapter(mAdapter);

        mFeedDeleteView = (BowlFeedDeleteView) findViewById(R.id.feed_delete_view);
        mFeedDeleteView.setCallback(new BowlFeedDeleteView.BowlFeedDeleteCallback() {
            @Override
            public void onSelectAllClick(View v) {
                // Toggles: when every row is already selected this clears them all, otherwise it
                // selects them all.
                boolean selectAll = !isAllSelected();
                for (BowlDailyInfoBean bean : mAdapter.getData()) {
                    bean.hasSelect = selectAll;
                }
                refreshSelectViews();
            }

            @Override
            public void onDeleteClick(View v) {
                // Only the positive button runs deleteSelected; the other callback is null, so
                // that button just closes the dialog.
                getDialogModule().showTwoButtonDialog(null, PetStringUtil.getString(R.string.delete_feed_record_tip),
                        PetStringUtil.getString(R.string.pet_text_211), PetStringUtil.getString(R.string.pet_text_802),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                deleteSelected();
                            }
                        }, null);
            }

            @Override
            public void showOrDismissSelectBox(boolean isShow) {
                // Entering or leaving select mode always clears every selection, so each session
                // starts with nothing selected.
                mIsShowSelectBox = isShow;
                for (BowlDailyInfoBean bean : mAdapter.getData()) {
                    bean.hasSelect = false;
                }
                refreshSelectViews();
            }
        });
        // The delete button starts disabled until a row is selected.
        mFeedDeleteView.setDeleteStatus(false);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        mController = BowlController.getInstance().getBowlDailyInfo(getLoginAccount(), mPet.id, mDayMillis, new Listener<BowlDailyInfoListBean>() {
            @Override
            public void onNext(Controller controller, BowlDailyInfoListBean result) {
                // A null result leaves the list empty and the total unchanged.
                if (result != null) {
                    mTotalConsumption = result.totalConsumption;
                    mHeadItem.setTotalConsumption(mTotalConsumption);
                    mAdapter.setData(result.info);
                    // The delete bar is hidden when the day has no records.
                    mFeedDeleteView.setVisibility(mAdapter.isDataEmpty() ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Cancelling keeps late callbacks from touching views after release, and any open dialog
        // is closed with the window.
        cancelController(mController);
        getDialogModule().dismissDialog();
    }

    /**
     * True only when the list is non-empty and every row is selected; an empty list gives false,
     * so select-all is never shown checked with nothing to select.
     */
    private boolean isAllSelected() {
        for (BowlDailyInfoBean bean : mAdapter.getData()) {
            if (!bean.hasSelect) {
                return false;
            }
        }
        return !mAdapter.isDataEmpty();
    }

    /**
     * Recomputes both buttons from the flags, then redraws the rows so their boxes match. Example:
     * three rows with one selected leaves select-all off and delete on.
     */
    private void refreshSelectViews() {
        boolean hasSelect = false;
        for (BowlDailyInfoBean bean : mAdapter.getData()) {
            hasSelect |= bean.hasSelect;
        }
        mFeedDeleteView.setSelectAllStatus(isAllSelected());
        mFeedDeleteView.setDeleteStatus(hasSelect);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One pass collects both the beans, which are needed later to subtract consumption and drop
     * rows, and the ids sent to the server.
     */
    private void deleteSelected() {
        final List<BowlDailyInfoBean> selected = new ArrayList<BowlDailyInfoBean>();
        List<Long> ids = new ArrayList<Long>();
        for (BowlDailyInfoBean bean : mAdapter.getData()) {
            if (bean.hasSelect) {
                selected.add(bean);
                ids.add(bean.id);
            }
        }
        // With nothing selected no request is sent.
        if (ids.isEmpty()) {
            return;
        }
        // Stops the previous request, such as a load still running, before the field is reused for
        // the delete.
        cancelController(mController);
        mController = BowlController.getInstance().deleteDailyInfo(getLoginAccount(), ids, new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {
                // The false argument is passed with the progress text while the delete runs; the
                // dialog is closed on both result and error.
                getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.data_requesting), false);
            }

            @Override
            public void onNext(Controller controller, Boolean result) {
                getDialogModule().dismissDialog();
                // A null or false result only closes the dialog and leaves rows and selection as
                // they were.
                if (result != null && result) {
                    List<BowlDailyInfoBean> rest = mAdapter.getData();
                    rest.removeAll(selected);
                    for (BowlDailyInfoBean bean : selected) {
                        // Example: a total of 120 with removed records of 30 and 20 leaves 70,
                        // which both the head item and the event receive.
                        mTotalConsumption -= bean.consumption;
                    }
                    mHeadItem.setTotalConsumption(mTotalConsumption);
                    mAdapter.setData(rest);
                    mFeedDeleteView.dismiss();
                    mFeedDeleteView.setVisibility(rest.isEmpty() ? View.GONE : View.VISIBLE);
                    // Carries the day and its new total to listeners on the common event bus.
                    EventBusUtil.getInstance().getCommonEventBus().post(new FeedInfoDeleteEvent(mDayMillis, mTotalConsumption));
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    /**
     * Puts the shared head item on top and one DailyFeedDetailItem per record below it.
     */
    private class FeedAdapter extends CommonRcvAdapter<BowlDailyInfoBean> {

        FeedAdapter(List<BowlDailyInfoBean> data) {
            super(data);
        }

        @Override
        public boolean hasHeadView() {
            return true;
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return mHeadItem;
        }

        @Override
        public AdapterItem<BowlDailyInfoBean> onCreateItem(int viewType) {
            return new DailyFeedDetailItem() {
                @Override
                public boolean isShowSelectBox() {
                    return mIsShowSelectBox;
                }

                @Override
                public void onClickItem(BowlDailyInfoBean model, int position) {
                    // Outside select mode a tap does nothing here.
                    if (mIsShowSelectBox && model != null) {
                        model.hasSelect = !model.hasSelect;
                        refreshSelectViews();
                    }
                }
            };
        }
    }
}
