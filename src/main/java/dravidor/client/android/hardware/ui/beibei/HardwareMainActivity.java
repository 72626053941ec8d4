/*
 * Shows the signed-in account's pets with their attached devices in a pull-to-refresh list, and
 * routes taps to the track, walk, location, health, binding and device-setting screens.
 * initHardwareInfoData fetches the list through HardwareController, and both its cached and
 * network results replace mHardwarePetListBean and the adapter data. Pull-to-refresh, payment,
 * pet-info and online-status events call that same loader again. Results from chooser and binding
 * screens patch the held pet list in place. Event-bus registration in onSafePostCreate is undone
 * in onSafeRelease, which also cancels the pending request.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.DeviceInfoBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.AccountPetInfoChangeEvent;
import dravidor.client.android.hardware.library.event.hardware.DeviceOnlineStatusEvent;
import dravidor.client.android.hardware.library.event.hardware.DevicePowerEvent;
import dravidor.client.android.hardware.library.event.pay.PaySuccessEvent;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.beibei.adapteritem.HardwareFootItem;
import dravidor.client.android.hardware.ui.beibei.adapteritem.HardwareHeadItem;
import dravidor.client.android.hardware.ui.beibei.adapteritem.HardwareItem;
import dravidor.client.android.hardware.ui.pet.me.AddPetActivity;
import dravidor.client.android.hardware.uilibrary.pulltorefresh.PullToRefreshView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;
import dravidor.client.android.hardware.uilibrary.widget.CustomBottomView;

/**
 * 背背设备主界面
 */
public class HardwareMainActivity extends PetstarActivity{

    /**
     * Supplies the pull gesture that reloads the list; it is told whether a reload completed or
     * failed.
     */
    private PullToRefreshView mRefreshView;
    private RecyclerView mRecyclerView;
    private HardWareListAdapter mHardWareListAdapter;

    /**
     * The last pet-list request still pending, kept so a new load or onSafeRelease can cancel it.
     */
    private Controller mLastHardwareInfoController;
    /**
     * The last pet list received from cache or network; null until the first result arrives, and
     * checked by the click, result and event handlers.
     */
    private PetListBean mHardwarePetListBean;
    /**
     * Header and footer rows are built once in initHeadAndFoot and handed to the adapter through
     * onCreateHeadItem and onCreateFootItem.
     */
    private HardwareHeadItem mHeadItem;
    private HardwareFootItem mFootItem;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, because Android requires
     * that flag to start an activity from a non-activity context. A null context is ignored.
     */
    public static void launch(Context context) {
        if(context != null) {
            Intent intent = new Intent(context, HardwareMainActivity.class);
            if(!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * For a caller that already holds an Activity, so no new-task flag is needed; a null activity
     * is ignored.
     */
    public static void launch(Activity activity){
        if (activity != null){
            Intent intent = new Intent(activity,HardwareMainActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Request codes passed to HardwareChoosePetListActivity and matched again in
     * onSafeActivityResult; the first four pick which screen to open once a pet is chosen.
     */
    public static final int REQUEST_CODE_LAUNCH_TYPE_PET_RUN = 8209;
    public static final int REQUEST_CODE_LAUNCH_TYPE_TRACK = 8210;
    public static final int REQUEST_CODE_LAUNCH_TYPE_LOCATION = 8211;
    public static final int REQUEST_CODE_LAUNCH_TYPE_HEALTH = 8212;
    /**
     * BIND attaches the returned device info and shows a dialog, while PET_SETTING clears the
     * pet's device info.
     */
    public static final int REQUEST_CODE_LAUNCH_TYPE_BIND = 8213;
    public static final int REQUEST_CODE_LAUNCH_TYPE_PET_SETTING = 8214;

    /**
     * The layout must be set before initTitleBar and initView, because both look up views by id.
     */
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_hard_ware_main);
        initTitleBar();
        initView();
    }

    /**
     * Starts the first load of the pet list.
     */
    @Override
    protected void onSafeCheckData() {
        super.onSafeCheckData();
        initHardwareInfoData();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        EventBusUtil.getInstance().getMessageEventBus().register(this);
    }

    /**
     * The left button closes this screen, and the right one opens HardwareSettingActivity and
     * records a statistics event.
     */
    private void initTitleBar() {
        TitleBar titleBar = findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_1418));
        titleBar.setRightView(R.drawable.selector_ic_setting);
        titleBar.setLeftViewOnClickListener(new callara.client.android.uilibrary.utils.OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        titleBar.setRightViewOnClickListener(new callara.client.android.uilibrary.utils.OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                HardwareSettingActivity.launch(HardwareMainActivity.this);
                HardwareStatistics.addStatisticEvent(10003025);
            }
        });
    }

    /**
     * initHeadAndFoot must run before the adapter is set, because the adapter returns mHeadItem
     * and mFootItem and they would still be null otherwise. The adapter starts with no data until
     * initHardwareInfoData supplies it.
     */
    private void initView() {
        mRecyclerView = findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        initHeadAndFoot();
        mHardWareListAdapter = new HardWareListAdapter(null);
        mRecyclerView.setAdapter(mHardWareListAdapter);

        mRefreshView = findViewById(R.id.pull_to_refresh);
        // A pull reruns the same loader used at startup, which then calls setRefreshComplete or
        // setRefreshFail.
        mRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initHardwareInfoData();
            }
        });

    }

    /**
     * Creates the header, whose buttons lead to the feature screens, and the footer, which offers
     * adding a pet and shows loading and no-data states.
     */
    private void initHeadAndFoot() {
        mHeadItem = new HardwareHeadItem(getActivity(), mRecyclerView) {
            @Override
            public void onChildClick(int id) {
                // A header tap needs a loaded, non-empty pet list; otherwise a toast is shown and
                // nothing opens.
                if(mHardwarePetListBean != null && mHardwarePetListBean.pets != null && !mHardwarePetListBean.pets.isEmpty()) {
                    // Keeps only pets whose device status is not 3.
                    List<PetBean> pets = onClickToNew();
                    // If any pet qualifies, the feature screen opens at once with all of them. If
                    // none does, HardwareChoosePetListActivity opens with the full list and a
                    // request code, and the choice returns through onSafeActivityResult and
                    // handleData.
                    if(pets.size() > 0){
                        switch (id) {
                            case R.id.track_layout:
                                HardwareTrackActivity.launch(HardwareMainActivity.this.getActivity(), pets);
                                HardwareStatistics.addStatisticEvent(10003017);
                                break;
                            case R.id.pet_run_button:
                                HardwareWalkActivity.launch(HardwareMainActivity.this.getActivity(), pets);
                                HardwareStatistics.addStatisticEvent(10003007);
                                break;
                            case R.id.location_layout:
                                HardwareLocationActivity.launch(HardwareMainActivity.this.getActivity(), pets);
                                HardwareStatistics.addStatisticEvent(10003013);
                                break;
                            case R.id.health_layout:
                                PetHealthActivity.launch(HardwareMainActivity.this,pets);
                                HardwareStatistics.addStatisticEvent(10003020);
                                break;
                        }
                    }else{
                        switch (id) {
                            case R.id.track_layout:
                                HardwareChoosePetListActivity.launch(HardwareMainActivity.this,mHardwarePetListBean,REQUEST_CODE_LAUNCH_TYPE_TRACK);
                                break;
                            case R.id.pet_run_button:
                                HardwareChoosePetListActivity.launch(HardwareMainActivity.this,mHardwarePetListBean,REQUEST_CODE_LAUNCH_TYPE_PET_RUN);
                                break;
                            case R.id.location_layout:
                                HardwareChoosePetListActivity.launch(HardwareMainActivity.this,mHardwarePetListBean,REQUEST_CODE_LAUNCH_TYPE_LOCATION);
                                break;
                            case R.id.health_layout:
                                HardwareChoosePetListActivity.launch(HardwareMainActivity.this,mHardwarePetListBean,REQUEST_CODE_LAUNCH_TYPE_HEALTH);
                                break;
                        }
                    }
                } else {
                    ToastUtils.show(HardwareMainActivity.this.getContext(), PetStringUtil.getString(R.string.pet_text_382));
                }
            }
        };
        // The footer's add-pet action opens AddPetActivity and records a statistics event.
        mFootItem = new HardwareFootItem(getActivity(), mRecyclerView) {
            @Override
            public void onClickAddPet() {
                AddPetActivity.launch(HardwareMainActivity.this.getActivity());
                HardwareStatistics.addStatisticEvent(10003040);
            }
        };
    }

    /**
     * Cancels the previous request first, so an older response cannot overwrite newer data. The
     * listener may receive a cached result before the network result, and both replace the list
     * the same way.
     */
    private void initHardwareInfoData() {
        cancelController(mLastHardwareInfoController);
        mLastHardwareInfoController = HardwareController.getInstance().getDevicePetList(getLoginAccount(), new Listener<PetListBean>() {
            @Override
            public void onCacheComplete(Controller controller, PetListBean result) {
                // A cache hit fills the list at once and hides the footer's loading state. No
                // refresh-complete call is made here, because the network callback still follows.
                mFootItem.setLoading(false);
                mHardwarePetListBean = result;
                mHardWareListAdapter.setData(result.pets);
            }

            @Override
            public void onCacheFail(Controller controller) {
                // With no cache, the footer shows loading until onNext or onError arrives.
                mFootItem.setLoading(true);
            }

            @Override
            public void onNext(Controller controller, PetListBean result) {
                // Ends the pull gesture and replaces the list with the server's result.
                mRefreshView.setRefreshComplete();
                mFootItem.setLoading(false);
                mHardwarePetListBean = result;
                mHardWareListAdapter.setData(result.pets);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With no list shown yet, the footer switches to its no-data view. Otherwise the
                // old list stays and the error detail appears as a toast.
                mRefreshView.setRefreshFail();
                if(mHardwarePetListBean == null){
                    mFootItem.setNoDataVisible();
                }else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }

    /**
     * 点击之前去除离线设备
     *
     * @return list
     */
    private List<PetBean> onClickToNew() {
        // Builds a fresh list, so the held data is not changed. Pets without device info, and pets
        // whose device status is 3, are left out. Example: statuses [1, 3, no device, 4] return
        // the pets with 1 and 4, and an empty or missing list returns an empty list.
        List<PetBean> pets = new ArrayList<>();
        if (mHardwarePetListBean != null) {
            List<PetBean> hardPetList = mHardwarePetListBean.pets;
            if (hardPetList != null && hardPetList.size() > 0) {
                for (PetBean petBean : hardPetList) {
                    if (petBean.deviceInfo != null) {
                        if(petBean.deviceInfo.onlineStatus != 3){
                            pets.add(petBean);
                        }
                    }
                }
            }
        }

        return pets;
    }

    /**
     * Only RESULT_OK results change anything, and each request code is handled in its own branch.
     */
    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);

        // The four chooser codes all go through handleData, which passes the code on so the
        // matching screen opens.
        if (requestCode == REQUEST_CODE_LAUNCH_TYPE_PET_RUN && resultCode == Activity.RESULT_OK){
            handleData(REQUEST_CODE_LAUNCH_TYPE_PET_RUN,data);
        }else if (requestCode == REQUEST_CODE_LAUNCH_TYPE_TRACK && resultCode == Activity.RESULT_OK){
            handleData(REQUEST_CODE_LAUNCH_TYPE_TRACK,data);
        }else if (requestCode == REQUEST_CODE_LAUNCH_TYPE_LOCATION && resultCode == Activity.RESULT_OK){
            handleData(REQUEST_CODE_LAUNCH_TYPE_LOCATION,data);
        }else if (requestCode == REQUEST_CODE_LAUNCH_TYPE_HEALTH && resultCode == Activity.RESULT_OK) {
            handleData(REQUEST_CODE_LAUNCH_TYPE_HEALTH, data);
        }else if (requestCode == REQUEST_CODE_LAUNCH_TYPE_BIND && resultCode == Activity.RESULT_OK){
            // Reads the bound device and the pet id ("pet_id", 0 if absent). It attaches the
            // device to the first pet with that id, refreshes the list and confirms with a dialog.
            // No match leaves everything unchanged.
            DeviceInfoBean deviceInfoBean = (DeviceInfoBean) data.getSerializableExtra("deviceInfo");
            long petId = data.getLongExtra("pet_id",0);
            for (PetBean petBean :mHardwarePetListBean.pets){
                if (petBean.id == petId){
                    petBean.deviceInfo = deviceInfoBean;
                    mHardWareListAdapter.setData(mHardwarePetListBean.pets);
                    showBindDialog(petBean);
                    break;
                }
            }
        }else if (requestCode == REQUEST_CODE_LAUNCH_TYPE_PET_SETTING && resultCode == Activity.RESULT_OK && mHardwarePetListBean != null){
            // Clears the device of the pet with the returned id, so the row shows it as unbound;
            // this branch also requires a loaded list.
            long petId = data.getLongExtra("pet_id",0);
            for (PetBean petBean :mHardwarePetListBean.pets){
                if (petBean.id == petId){
                    petBean.deviceInfo = null;
                    mHardWareListAdapter.setData(mHardwarePetListBean.pets);
                    break;
                }
            }
        }
    }

    /**
     * The pet's name is formatted into the message string, and the dialog has a single button.
     */
    private void showBindDialog(PetBean petBean) {
        getDialogModule().showOneButtonDialog(String.format(PetStringUtil.getString(R.string.pet_text_1520), petBean.name),
                PetStringUtil.getString(R.string.pet_text_136),null);
    }

    /**
     * Handles the return from the pet chooser. It stores the returned device info on the chosen
     * pet, refreshes the list and opens the feature screen for that single pet.
     */
    private void handleData(int requestCode,Intent data){
        List<PetBean> pets = new ArrayList<>();
        DeviceInfoBean deviceInfoBean = (DeviceInfoBean) data.getSerializableExtra("deviceInfo");
        long petId = data.getLongExtra("pet_id",0);
        // Returns without doing anything if the device info is missing, the id is 0 or negative
        // (the default when no "pet_id" was sent), or no non-empty list is loaded.
        if (deviceInfoBean == null || petId <= 0 || mHardwarePetListBean == null || mHardwarePetListBean.pets.size() <= 0){
            return;
        }
        // Stops at the first matching id, so pets holds at most one entry.
        for (PetBean petBean :mHardwarePetListBean.pets){
            if (petBean.id == petId){
                pets.add(petBean);
                petBean.deviceInfo = deviceInfoBean;
                mHardWareListAdapter.setData(mHardwarePetListBean.pets);
                break;
            }
        }
        // If no pet had the id, no screen opens. Otherwise the request code picks the screen, the
        // same mapping the header uses.
        if (pets.size() > 0){
            switch (requestCode){
                case REQUEST_CODE_LAUNCH_TYPE_PET_RUN:
                    HardwareWalkActivity.launch(getActivity(),pets);
                    break;
                case REQUEST_CODE_LAUNCH_TYPE_TRACK:
                    HardwareTrackActivity.launch(getActivity(),pets);
                    break;
                case REQUEST_CODE_LAUNCH_TYPE_LOCATION:
                    HardwareLocationActivity.launch(getActivity(),pets);
                    break;
                case REQUEST_CODE_LAUNCH_TYPE_HEALTH:
                    PetHealthActivity.launch(this,pets);
                    break;
            }
        }
    }

    @Override
    protected void onSafeResume() {
        super.onSafeResume();
    }

    @Override
    protected void onSafeStop() {
        super.onSafeStop();
    }

    @Override
    protected void onSafeRelease() {
        // Cancels the pending request so its callbacks do not touch released views, and removes
        // this activity from both buses registered in onSafePostCreate.
        super.onSafeRelease();
        if (mLastHardwareInfoController != null) {
            mLastHardwareInfoController.cancelController();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    @Override
    protected void onSafeDestroy() {
        // Lets the footer free its own resources once the activity is destroyed.
        super.onSafeDestroy();
        if (mFootItem != null) {
            mFootItem.release();
        }
    }

    /**
     * Places the pet rows between the fixed header and footer. Every pet row is a HardwareItem
     * whose click depends on the pet's device status.
     */
    class HardWareListAdapter extends CommonRcvAdapter<PetBean> {

        protected HardWareListAdapter(List<PetBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<PetBean> onCreateItem(int type) {
            return new HardwareItem() {
                @Override
                public void onClickItem(PetBean model, int position) {
                    // Reads the bound pet through getModel after the parent handler runs.
                    super.onClickItem(model, position);
                    PetBean petBean = getModel();
                    // Status 1, 2 or 4 opens PetHardwareSettingActivity. Status 3, or no device at
                    // all, opens HardwareBindIllustrationActivity with the pet id. Any other
                    // status does nothing.
                    if (petBean.deviceInfo != null){
                        if(petBean.deviceInfo.onlineStatus == 1){
                            PetHardwareSettingActivity.launch(HardwareMainActivity.this,petBean);
                        } else if(petBean.deviceInfo.onlineStatus == 2){
                            PetHardwareSettingActivity.launch(HardwareMainActivity.this,petBean);
                        } else if (petBean.deviceInfo.onlineStatus == 3){
                            HardwareBindIllustrationActivity.launch(HardwareMainActivity.this.getActivity(),petBean.id);
                        }else if (petBean.deviceInfo.onlineStatus == 4){
                            PetHardwareSettingActivity.launch(HardwareMainActivity.this,petBean);
                        }
                    } else {
                        HardwareBindIllustrationActivity.launch(HardwareMainActivity.this.getActivity(), petBean.id);
                    }
                }

                @Override
                public boolean isLineVisible() {
                    // Example: when getItemCount() is 5, only the item at position 2 hides its
                    // line.
                    return position != mHardWareListAdapter.getItemCount() - 3;
                }
                //位置为 getItemCount() - 3 的条目不显示分割线
            };
        }

        /**
         * Both the header and the footer are always shown, so the item count includes them even
         * when the list is empty.
         */
        @Override
        public boolean hasFootView() {
            return true;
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
        public AdapterFootItem onCreateFootItem() {
            return mFootItem;
        }
    }

    /**
     * Runs the dialog code through the two-argument runOnUiThread with 300 as its second argument.
     * The notice HTML comes from getNoticeString and is shown in a CustomBottomView.
     */
    public void showOpenNoticeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CharSequence charSequence = Html.fromHtml(getNoticeString());
                CustomBottomView.createBuilder(getContext(), getSupportFragmentManager())
                        .setContent(charSequence)
                        .show();
            }
        }, 300);
    }

    /**
     * Reloads the list after a successful payment; a null event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PaySuccessEvent event){
        if (event != null){
            initHardwareInfoData();
        }
    }

    /**
     * Any change to the account's pet info reloads the whole list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        initHardwareInfoData();
    }

    /**
     * Rather than patching the status in place, this handler requests the list again when the
     * event's pet is in the list and has a device. An unknown pet id, or a pet without a device,
     * causes no request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeviceOnlineStatusEvent event){
        if (mHardwarePetListBean == null || event == null){
            return;
        }
        List<PetBean> hardPetList = mHardwarePetListBean.pets;
        if (hardPetList != null && hardPetList.size() > 0) {
            for (PetBean petBean : hardPetList) {
                if (event.receiveHardwareOnlineStatusResponseBody.petId == petBean.id) {
                    if (petBean.deviceInfo != null){
                        //向服务器重新请求设备状态
                        initHardwareInfoData();
                        break;
                    }
                }
            }
        }

    }

    /**
     * Copies the event's electricity value into the matching pet's device info without a network
     * request. The list is redrawn only if such a pet with a device was found.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DevicePowerEvent event) {
        if (event == null || mHardwarePetListBean == null){
            return;
        }
        boolean isHadChanged = false;
        List<PetBean> hardPetList = mHardwarePetListBean.pets;
        if (hardPetList != null && hardPetList.size() > 0) {
            for (PetBean petBean : hardPetList) {
                if (event.petId == petBean.id) {
                    if (petBean.deviceInfo != null){
                        DeviceInfoBean deviceInfoBean = petBean.deviceInfo;
                        deviceInfoBean.electricity = event.electricity;
                        isHadChanged = true;
                        break;
                    }
                }
            }
            if (isHadChanged) {
                mHardWareListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the tip for the first DeviceUtils brand check that matches, in the order written. If
     * no brand matches, the result is an empty string.
     */
    private String getNoticeString() {
        String contentStr = "";
        if (DeviceUtils.isXiaomiBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_xiaomi_brand);
        } else if (DeviceUtils.isHuaweiBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_huawei_brand);
        } else if (DeviceUtils.isLenovoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_lenovo_brand);
        } else if (DeviceUtils.isVivoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_vivo_brand);
        } else if (DeviceUtils.isCoolpadBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_coolpad_brand);
        } else if (DeviceUtils.isSamsungBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_samsung_brand);
        } else if (DeviceUtils.isSmartisanBrand(getContext())) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_smartisan_brand);
        } else if (DeviceUtils.isMeizuBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_meizu_brand);
        } else if (DeviceUtils.isOppoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_oppo_brand);
        }

        return contentStr;
    }

}
