/*
 * Shows feeding guidance, a normal intake range and an average consumption, for one pet chosen
 * from the list passed in the intent, and lets the user switch pets from a grid that slides down
 * from the title icon. onSafeCreate picks the pet and builds the views. onSafePostCreate then
 * registers on the common event bus, fetches the guide values through BowlController and, when the
 * pet has bowl info, starts a SyncDataRunnable that syncs the bowl over Bluetooth while
 * DataSyncView shows progress. After the synced records are uploaded, the guide is fetched again
 * if the sync reported any records. Picking another pet stores it as the last monitored pet and
 * repeats both loads, and onSafeRelease unregisters from the bus and stops the sync.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.java.UriUtils;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlFeedGuideBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.FeedSettingEvent;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.ui.bowl.runnable.BowlHardware;
import dravidor.client.android.hardware.ui.bowl.runnable.SyncDataRunnable;
import dravidor.client.android.hardware.uilibrary.publicview.DataSyncView;
import dravidor.client.android.hardware.uilibrary.pulltorefresh.PullToRefreshView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class FeedGuideActivity extends PetstarActivity {

    /**
     * Only the "petList" extra is set here, so the "pet" extra read in onSafeCreate is null and
     * initSelectPet chooses the pet. The cast needs a list that is Serializable at run time, or it
     * throws ClassCastException.
     */
    public static void launch(Activity activity, List<PetBean> list) {
        Intent intent = new Intent(activity, FeedGuideActivity.class);
        intent.putExtra("petList", (Serializable) list);
        activity.startActivity(intent);
    }

    /**
     * Unchecked cast of the intent extra; the adapter and the selection logic read from it
     * directly.
     */
    private List<PetBean> mPetList;
    /**
     * The pet whose guide and bowl are shown. It is replaced when the user taps another pet in the
     * grid.
     */
    private PetBean mSelectPet;

    private BluetoothAdapter mBluetoothAdapter;
    private TitleBar mTitleBar;
    private PullToRefreshView mRefreshView;
    private TextView mFeedRangeText;
    private TextView mFeedAverageText;
    private TextView mRangeText;
    private TextView mAverageText;
    private TextView mLogTextView;
    private View mFeedRangeMoreView;
    private View mFeedAverageMoreView;

    /**
     * Shows sync progress and result messages; it is only changed for callbacks about the hardware
     * of the current run.
     */
    private DataSyncView mSyncView;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mPetList = (List<PetBean>) getIntent().getSerializableExtra("petList");
        mSelectPet = (PetBean) getIntent().getSerializableExtra("pet");

        // A null or empty list closes the screen at once, because every later step needs at least
        // one pet.
        if (mPetList == null || mPetList.isEmpty()) {
            finish();
        } else {
            setContentView(R.layout.activity_feed_guide);
            // Must run before initView, since refreshTitleIcon and the adapter read mSelectPet.
            initSelectPet();
            initTitleBar();
            initView();
        }

    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Registration lets onEventMainThread receive FeedSettingEvent; the matching unregister is
        // in onSafeRelease.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        loadData();
        loadBowlData();
    }

    /**
     * Holds the one sync run in progress; it is stopped and replaced each time loadBowlData starts
     * a new run.
     */
    private SyncDataRunnable mDataRunable;

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Stops any Bluetooth sync still running so it does not call back into a released screen.
        if (mDataRunable != null) {
            mDataRunable.stopAndRelease();
            mDataRunable = null;
        }
    }

    private void loadBowlData() {
        // A pet without bowl info starts no sync.
        if (mSelectPet.bowlInfo != null) {
            // A previous run, for example for the pet shown before, is stopped and its progress
            // view reset before the new run is made.
            if (mDataRunable != null) {
                mDataRunable.stopAndRelease();
                mSyncView.release();
                mDataRunable = null;
            }
            // The adapter is looked up once and reused for later runs.
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(getContext());
            }

            // These final copies pin the callbacks to this run: the hardware is used to ignore
            // events from other bowls, and the power upload goes to the pet the run began with
            // even if the selection changes.
            final BowlHardware hardware = new BowlHardware(mSelectPet.bowlInfo.id);
            final PetBean syncPet = mSelectPet;
            mDataRunable = new SyncDataRunnable(getContext(), mBluetoothAdapter, hardware);
            mDataRunable.setSyncDataListener(new SyncDataRunnable.SyncDataListener() {

                // Stays -1 until onSuccess stores the record count; onCompleteAll reloads the
                // guide only when it is above zero.
                int mTotal = -1;

                @Override
                public void onStartAll() {
                }

                @Override
                public void onStart(final BowlHardware bowlHardware) {
                    // Callbacks are posted to the UI thread because they touch views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bowlHardware.equals(hardware)) {
                                mSyncView.show(getString(R.string.syncing_feeding_analysis));
                            }
                        }
                    });
                }

                @Override
                public void onGetPower(BowlHardware bowlHardware, int power) {
                    BowlController.getInstance()
                            .uploadElectricity(getLoginAccount(), syncPet.bowlInfo.id, power, bowlHardware.getFormatMac(), null);
                }

                @Override
                public void onProgress(final BowlHardware bowlHardware, final int progress, final int total) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bowlHardware.equals(hardware)) {
                                // Converts to a percentage, e.g. progress 3 of total 12 gives 0.25
                                // times 100, so 25.
                                mSyncView.setProgress((int) (1.0f * progress / total * 100));
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(final BowlHardware bowlHardware, final int total) {
                    mTotal = total;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bowlHardware.equals(hardware)) {
                                // A total of zero selects a different message from a sync that
                                // returned records.
                                mSyncView.setMessage(getString(total == 0 ? R.string.pet_text_2019 : R.string.pet_text_2017));
                                // The result message stays visible for 2000 ms before the view
                                // hides.
                                mSyncView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSyncView.hide();
                                    }
                                }, 2000);
                                // The upload time and warning flag are stored under the currently
                                // selected pet's id.
                                BowlPreferencesStore.saveLastUploadData(getLoginAccount(), mSelectPet.id, System.currentTimeMillis());
                                BowlPreferencesStore.saveIsConnectWarm(getLoginAccount(), mSelectPet.id, false);
                            }
                        }
                    });
                }

                @Override
                public void onFail(final BowlHardware bowlHardware, boolean isTimeOut) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bowlHardware.equals(hardware)) {
                                mSyncView.setMessage(getString(R.string.pet_text_2018));
                                mSyncView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSyncView.hide();
                                    }
                                }, 2000);
                            }
                        }
                    });
                }

                @Override
                public void onCompleteAll(int success) {
                    // Synced records are uploaded first, so the guide fetched afterwards can
                    // include them.
                    BowlController.getInstance().bowlUploadRecords(getLoginAccount(), new Listener<Boolean>() {
                        @Override
                        public void onComplete(Controller controller) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // mTotal is the count from the last onSuccess, so a sync that
                                    // found nothing, or never succeeded, skips the reload.
                                    if (mTotal > 0) {
                                        loadData();
                                    }
                                }
                            }, 1000);
                        }
                    });
                }

                @Override
                public void onBluetoothException(ClientException e) {
                    // Bluetooth problems are only reported to the user; this listener does not
                    // stop or restart the sync.
                    ToastUtils.show(getContext(), e.getDetail());
                }
            });
            mDataRunable.start();
        }
    }

    /**
     * Called on first load, pull to refresh, pet change, settings events and after a sync upload.
     * Cached and fresh results both update the values, and the refresh view is told whether the
     * request ended or failed.
     */
    public void loadData() {
        BowlController.getInstance().getFeedGuide(getLoginAccount(), mSelectPet.id, new Listener<BowlFeedGuideBean>() {

            @Override
            public void onCacheComplete(Controller controller, BowlFeedGuideBean result) {
                super.onCacheComplete(controller, result);
                refreshValues(result);
            }

            @Override
            public void onNext(Controller controller, BowlFeedGuideBean result) {
                super.onNext(controller, result);
                refreshValues(result);
            }

            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
                mRefreshView.setRefreshComplete();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                ToastUtils.show(getContext(), error.getDetail());
                mRefreshView.setRefreshFail();
            }
        });
    }

    public void refreshValues(BowlFeedGuideBean feedGuideBean) {
        // An empty range leaves the text already shown, while the average is always replaced.
        if (!TextUtils.isEmpty(feedGuideBean.normalRange)) {
            mRangeText.setText(getNormalRangeString(feedGuideBean));
        }
        mAverageText.setText(getValueByUnit(feedGuideBean.averageConsumption));
    }

    /**
     * Falls back to "0-0" when the bean has no range text.
     */
    public String getNormalRangeString(BowlFeedGuideBean feedGuideBean) {
        return !TextUtils.isEmpty(feedGuideBean.normalRange) ? feedGuideBean.normalRange : "0-0";
    }

    /**
     * Writes the number in plain decimal, e.g. 35 becomes "35"; the unit is a separate label set
     * in initView.
     */
    public String getValueByUnit(int value) {
        return String.valueOf(value);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setRightView(R.drawable.selector_ic_setting);
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Opens the feeding settings for the selected pet; a FeedSettingEvent received
                // later reloads the guide through onEventMainThread.
                FeedSettingActivity.launch(FeedGuideActivity.this, mSelectPet.id, null);
            }
        });
    }

    /**
     * Keeps a pet passed in the intent. Otherwise it uses the stored last pet, where -1 means none
     * is stored, and falls back to the first pet, e.g. a stored id of 7 that is not in the list
     * gives mPetList.get(0).
     */
    private void initSelectPet() {
        if (mSelectPet == null) {
            long petId = BowlPreferencesStore.getLastDietMonitoringPet(getLoginAccount());
            if (petId != -1) {
                //取上次记录的宠物
                for (PetBean petBean : mPetList) {
                    if (petBean.id == petId) {
                        mSelectPet = petBean;
                        break;
                    }
                }
                //取第一个宠物
                if (mSelectPet == null) {
                    mSelectPet = mPetList.get(0);
                }
            } else {
                //取第一个宠物
                mSelectPet = mPetList.get(0);
            }
        }
    }

    private PetsRecyclerAdapter mPetsRecyclerAdapter;
    private LayoutInflater mLayoutInflater;
    private FrescoImageView mSelectPetIcon;
    private View mBackGroundView;

    private void initView() {
        mFeedRangeText = (TextView) findViewById(R.id.feed_range_unit);
        mFeedAverageText = (TextView) findViewById(R.id.feed_average_unit);
        mLogTextView = (TextView) findViewById(R.id.log);

        // Both unit labels get the same string.
        mFeedRangeText.setText(R.string.pet_text_1560);
        mFeedAverageText.setText(R.string.pet_text_1560);

        mRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);

        mRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        mRangeText = (TextView) findViewById(R.id.feed_range_value);
        mAverageText = (TextView) findViewById(R.id.feed_average_value);
        mSyncView = (DataSyncView) findViewById(R.id.sync_view);

        mBackGroundView = findViewById(R.id.background);
        mBackGroundView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                hidePets();
            }
        });
        GridView mPetGridView = (GridView) findViewById(R.id.pets_recycler_view);
        mPetsRecyclerAdapter = new PetsRecyclerAdapter();
        mPetGridView.setAdapter(mPetsRecyclerAdapter);
        mLayoutInflater = getLayoutInflater();
        mSelectPetIcon = (FrescoImageView) findViewById(R.id.select_pet_icon);
        // With one pet the choice indicator is hidden and the icon gets no click listener, so the
        // grid cannot be opened.
        if (mPetList.size() == 1) {
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mSelectPetIcon.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    if (!isPetsShow) {
                        showPets();
                    } else {
                        hidePets();
                    }
                }
            });
        }
        refreshTitleIcon();
        // The grid is 72 dp per pet, capped at the screen width; e.g. 3 pets give 216 dp converted
        // to pixels.
        int maxWidth = ScreenUtils.dp2px(getContext(), mPetList.size() * 72);
        int minWidth = Math.min(maxWidth, ScreenUtils.getScreenWidth(getContext()));
        ViewGroup.LayoutParams layoutParams = mPetGridView.getLayoutParams();
        layoutParams.width = minWidth;
        mPetGridView.setLayoutParams(layoutParams);
        // At most four columns share that width. For example, six pets at density 3 give 1296 px,
        // which is capped to a 1080 px screen, so 1080 / 4 = 270 px per column; the zero guard
        // covers an empty list.
        int maxRow = mPetList.size() > 4 ? 4 : mPetList.size();
        mPetGridView.setColumnWidth(maxRow > 0 ? minWidth / maxRow : 0);
        mPetGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a pet stores it as the last monitored pet, so initSelectPet picks it
                // next time, then reloads the guide, restarts the bowl sync and updates the title
                // icon.
                PetBean petBean = (PetBean) parent.getAdapter().getItem(position);
                if (petBean != null) {
                    mSelectPet = petBean;
                    hidePets();
                    BowlPreferencesStore.saveLastDietMonitoringPet(getLoginAccount(), mSelectPet.id);
                    loadData();
                    loadBowlData();
                    refreshTitleIcon();
                }

            }
        });

        mFeedRangeMoreView = findViewById(R.id.feed_range_more_info);
        mFeedAverageMoreView = findViewById(R.id.feed_average_more_info);

        // Each info button shows its own title with the same explanatory text.
        mFeedRangeMoreView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                getDialogModule().showOneButtonDialog(getString(R.string.pet_text_2012), getString(R.string.pet_text_2013), null);
            }
        });
        mFeedAverageMoreView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                getDialogModule().showOneButtonDialog(getString(R.string.pet_text_2014), getString(R.string.pet_text_2013), null);
            }
        });
    }

    private void refreshTitleIcon() {
        // Loads a small-sized copy of the pet's picture via ImageDisplayer.
        if (mSelectPet != null) {
            mSelectPetIcon.setImageURI(Uri.parse(ImageDisplayer.getS60PicUrl(mSelectPet.icon)));
        }
    }

    /**
     * The slide distance depends on full-screen mode, 421 dp or 396 dp. The adapter is refreshed
     * so the selection ring matches the current mSelectPet.
     */
    private void showPets() {
        isPetsShow = true;
        float translationY;
        if (Helper.isFullScreen()) {
            translationY = ScreenUtils.dp2px(getContext(), 421);
        } else {
            translationY = ScreenUtils.dp2px(getContext(), 396);
        }
        ObjectAnimator.ofFloat(findViewById(R.id.pets_recycler_view_layout), "translationY",
                translationY).start();
        mBackGroundView.setVisibility(View.VISIBLE);
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the layout up by 421 dp and removes the background that closes the grid when tapped
     * outside it.
     */
    private void hidePets() {
        isPetsShow = false;
        ObjectAnimator.ofFloat(findViewById(R.id.pets_recycler_view_layout), "translationY",
                -ScreenUtils.dp2px(getContext(), 421)).start();
        mBackGroundView.setVisibility(View.GONE);
    }

    /**
     * Tracks whether the grid is open, so the title icon toggles between showPets and hidePets.
     */
    private boolean isPetsShow;

    /**
     * Reads mPetList directly, and an item's id is its position.
     */
    private class PetsRecyclerAdapter extends BaseAdapter {

        public PetsRecyclerAdapter() {
        }

        @Override
        public int getCount() {
            return mPetList.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mPetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through the PetViewHolder stored in its tag and only inflates when
         * there is none.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_public_share_pet_list_item, parent, false);
                holder = new PetViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PetViewHolder) convertView.getTag();
            }

            PetBean petBean = getItem(position);
            String avatar = petBean.icon;
            // Only avatars starting with "http" are rewritten to the WebP 160 URL; others are
            // parsed as they are.
            if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
                avatar = ImageDisplayer.getWebP160PicUrl(avatar);
            }
            holder.icon.setImageURI(UriUtils.parseUri(avatar));

            // Pets are matched by id, so the selected pet gets the extra drawable and check mark
            // even if it is a different object.
            if (mSelectPet != null && mSelectPet.id == petBean.id) {
                holder.icon.setDraweeHierarchy(R.drawable.cc507daf, RoundingParams.asCircle());
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                // Resource 0 is passed for unselected pets instead of the selection drawable.
                holder.icon.setDraweeHierarchy(0, RoundingParams.asCircle());
                holder.selectView.setVisibility(View.GONE);
            }
            holder.name.setText(petBean.name);
            return convertView;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedSettingEvent event) {
        loadData();
    }

    /**
     * Caches the row's icon, name and check-mark views so getView does not look them up again.
     */
    private class PetViewHolder {
        public PetViewHolder(View convertView) {
            icon = (FrescoImageView) convertView.findViewById(R.id.icon);
            name = (TextView) convertView.findViewById(R.id.name);
            selectView = (ImageView) convertView.findViewById(R.id.pet_select);
        }

        public FrescoImageView icon;
        public TextView name;
        public ImageView selectView;
    }

}
