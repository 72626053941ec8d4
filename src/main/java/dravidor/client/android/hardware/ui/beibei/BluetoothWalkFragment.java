/*
 * Shows the chosen pet's Bluetooth walk state and keeps a Bluetooth scan running for every online
 * pet whose walk switch is enabled. The pet list and the chosen pet come in as serializable
 * fragment arguments. choosePet redraws the header and status text, then beginBlueWalk starts or
 * stops the HardwareManager scan from the current list. Bus events, the system Bluetooth state
 * broadcast and the enable-Bluetooth result all lead back into choosePet or setBluetoothUI, so
 * most handlers read mChoosePet. A settings popup lets the user flip the walk switch through
 * HardwareController or move the host activity to its fence mode.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.java.UriUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarApplication;
import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.hardware.DeviceBluetoothConnectedEvent;
import dravidor.client.android.hardware.library.event.hardware.DeviceBluetoothDisConnectEvent;
import dravidor.client.android.hardware.library.event.hardware.DeviceOnlineStatusEvent;
import dravidor.client.android.hardware.library.store.local.sharepre.HardwarePreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.beibei.manager.HardwareManager;
import dravidor.client.android.hardware.ui.beibei.view.BlueToothWaveView;
import dravidor.client.android.hardware.uilibrary.publicview.BlueWalkSettingPopWindow;

public class BluetoothWalkFragment extends PetstarFragment {
    /**
     * Request code used when asking the user to turn Bluetooth on; onSafeActivityResult matches
     * only this code and then redraws the chosen pet.
     */
    public static final int BLUE_TOOTH_ENABLE_REQUEST = 1010;

    private LayoutInflater mInflater;
    /**
     * Every pet passed in the "pets" argument. It is final and refilled in place by initBundle.
     * DeviceOnlineStatusEvent writes new online states into its entries, and getBlueWalkMacs reads
     * it to build the scan list.
     */
    private final List<PetBean> mAllPetList = new ArrayList<>();
    /**
     * Pet whose status is on screen. It is set from the "choose_pet" argument and by choosePet.
     * The bus handlers, popup callbacks and walk switch all read it.
     */
    private PetBean mChoosePet;

    private View mFragmentView;

    private FrescoImageView mPetIconStatusSd;
    private TextView mPetNameTv;
    private TextView mBluetoothConnectStautsTv;
    private BlueToothWaveView mBluetoothWaveView;
    private View mOfflineView;
    private View mSettingIcon;
    private TextView mSettingTv;
    private View mSettingLayout;
    private BlueWalkSettingPopWindow mBlueWalkSettingPopWindow;

    /**
     * Listens for adapter on/off changes. It is registered in onSafePostCreate and unregistered in
     * both onSafeDestroy and onSafeRelease.
     */
    private BlueReceive mBlueReceive=new BlueReceive();


    public static BluetoothWalkFragment newInstance() {
        return new BluetoothWalkFragment();
    }

    @Nullable
    @Override
    public View onSafeCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        // Inflated without a parent, so no layout params from the container are applied; the view
        // is kept for the findViewById calls in initView.
        mFragmentView = mInflater.inflate(R.layout.fragment_bluetooth_walk, null, false);
        return mFragmentView;
    }

    @Override
    public void onSafeViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onSafeViewCreated(view, savedInstanceState);
        // Arguments are read first to fill mChoosePet, and views are bound next. Only then does
        // choosePet run, because it writes into those views. With no chosen pet, the header stays
        // as laid out and no scan is started here.
        initBundle();
        initView();
        if(mChoosePet!=null){
            choosePet(mChoosePet);
        }
    }

    private void initBundle() {
        // Cleared first so that running this again on a recreated view does not duplicate the pets
        // from the earlier pass.
        mAllPetList.clear();
        Bundle fragmentArgs = getArguments();
        if (fragmentArgs != null) {
            // Unchecked cast; the "pets" argument must hold a serializable List of PetBean, or a
            // ClassCastException follows.
            List<PetBean> petBeanList = (List<PetBean>) fragmentArgs.getSerializable("pets");
            if (petBeanList != null) {
                mAllPetList.addAll(petBeanList);
            }
            mChoosePet = (PetBean) fragmentArgs.getSerializable("choose_pet");
        }
    }

    private void initView() {
        mPetIconStatusSd = (FrescoImageView) mFragmentView.findViewById(R.id.pet_icon_status_sd);
        mPetNameTv = (TextView) mFragmentView.findViewById(R.id.pet_name_tv);
        mBluetoothConnectStautsTv = (TextView) mFragmentView.findViewById(R.id.bluetooth_connect_status_tv);
        mBluetoothWaveView = (BlueToothWaveView) mFragmentView.findViewById(R.id.bluetooth_wave_view);
        mOfflineView = mFragmentView.findViewById(R.id.offline_view);
        mSettingIcon = mFragmentView.findViewById(R.id.setting_icon);
        mSettingTv = (TextView) mFragmentView.findViewById(R.id.setting_tv);
        mSettingLayout = mFragmentView.findViewById(R.id.setting_layout);
        mSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                showBluetoothSettingPop();
            }
        });
    }

    @Override
    public void onSafeResume() {
        super.onSafeResume();
        PetstarApplication petstarApplication = (PetstarApplication) PetstarApplication.app;
        // Coming back to this screen stops the application's Bluetooth fence beep manager.
        petstarApplication.stopBluetoothFenceBeepManager();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Registering on both buses is what delivers the @Subscribe handlers below; onSafeRelease
        // unregisters from both.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        EventBusUtil.getInstance().getMessageEventBus().register(this);
        //准备开启，要看手机蓝牙是否打开
        if (getActivity() != null) {
            // The user's answer comes back through onSafeActivityResult with
            // BLUE_TOOTH_ENABLE_REQUEST.
            BluetoothUtils.askUserToEnableBluetoothForResult(getActivity(), BLUE_TOOTH_ENABLE_REQUEST);
        }
        registerBlueReceive();
        // The popup opens by itself only until it has been shown once for this account, because
        // showBluetoothSettingPop stores that flag.
        if (!HardwarePreferencesStore.getIsShowBlueSettingPop(getLoginAccount()))
            showBluetoothSettingPop();
    }

    @Override
    public void onSafeDestroy() {
        super.onSafeDestroy();
        // Unregistering is tried here and again in onSafeRelease. Context.unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered, so the exception
        // is swallowed.
        try{
            unRegisrerBlueReceive();
        }catch (Exception e){

        }
    }

    /**
     * 点击宠物
     */
    public void choosePet(PetBean petBean) {
        // The pet id is saved as the account's last walk choice on every call, including the
        // redraws triggered by events and results.
        mChoosePet = petBean;
        //这里要存起来上次选择的宠物
        HardwarePreferencesStore.saveLastChoiceBlueWalkPet(getLoginAccount(), petBean.id);
        String petHead = petBean.icon;
        // Only icons that start with "http" are rewritten to the 160 WebP URL. Empty or local
        // icons go to parseUri unchanged.
        if (!TextUtils.isEmpty(petHead) && petHead.indexOf("http") == 0) {
            petHead = ImageDisplayer.getWebP160PicUrl(petHead);
        }
        Uri petIconUri = UriUtils.parseUri(petHead);
        mPetIconStatusSd.setImageURI(petIconUri);
        mPetNameTv.setText(petBean.name);
        ViewUtils.setRightDrawable(mPetNameTv, petBean.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
        boolean isConnectBluetoothAwake = false;
        // The connection is checked only while a scan runs and the device has a MAC. Otherwise the
        // pet is shown as not connected. A pet without deviceInfo is shown as not connected.
        if (HardwareManager.getInstance().isBluetoothScanRunning() && petBean.deviceInfo != null && !TextUtils.isEmpty(petBean.deviceInfo.mac)) {
            isConnectBluetoothAwake = HardwareManager.getInstance().isConnectedHardwareBluetooth(petBean.deviceInfo.mac);
        }
        setBluetoothUI(mChoosePet, isConnectBluetoothAwake);
        // The scan list is rebuilt on every choosePet. Each event, broadcast or result that calls
        // choosePet therefore also restarts or stops the scan.
        beginBlueWalk();
    }

    /**
     * The wave animation follows the adapter state. The status text shows beibei_text_1012 when
     * connected and 1011 when not, but only if the adapter is on, the walk switch is enabled for
     * petBean and onlineStatus is 1; any other case shows 1013 and the offline overlay. Online
     * status is read from mChoosePet, not from the argument. Example: adapter on, switch enabled,
     * onlineStatus 0 gives 1013 with the overlay visible.
     */
    private void setBluetoothUI(PetBean petBean, boolean isConnectBluetoothAwake) {
        boolean isOn = false;
        if (BluetoothUtils.isBluetoothOn(getActivity())) {
            // The animation starts only when it is not already running, so repeated redraws do not
            // restart it; it is likewise stopped only when running.
            if (!mBluetoothWaveView.isRunning())
                mBluetoothWaveView.start(true);
            isOn = true;
        } else {
            if (mBluetoothWaveView.isRunning())
                mBluetoothWaveView.stop(false);
            isOn = false;
        }
        if (isOn && HardwarePreferencesStore.getBlueWalkEnableByPetId(getLoginAccount(), petBean.id)
                && mChoosePet.deviceInfo != null && mChoosePet.deviceInfo.onlineStatus == 1) {
            if (isConnectBluetoothAwake) {
                mBluetoothConnectStautsTv.setText(PetStringUtil.getString(R.string.beibei_text_1012));
            } else {
                mBluetoothConnectStautsTv.setText(PetStringUtil.getString(R.string.beibei_text_1011));
            }
            mOfflineView.setVisibility(View.GONE);
        } else {
            mBluetoothConnectStautsTv.setText(PetStringUtil.getString(R.string.beibei_text_1013));
            mOfflineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-empty list is handed to HardwareManager. An empty one stops any running scan, for
     * example when Bluetooth is off or every pet's switch is disabled.
     */
    private void beginBlueWalk() {
        List<String> macs = getBlueWalkMacs();
        if (!macs.isEmpty()) {
            HardwareManager.getInstance().startScanBluetoothDevice(getContext(), macs);
        } else {
            HardwareManager.getInstance().stopScanBluetoothDevice();
        }

    }

    /**
     * 获取蓝牙散步设备开关设定都开启的在线宠物蓝牙地址
     */
    private List<String> getBlueWalkMacs() {
        // Example: three pets, two with the switch enabled, one of those offline, gives one MAC.
        // If Bluetooth is off, the check inside the loop fails for every pet and the list is
        // empty. Duplicate MACs are not filtered.
        List<String> choicePets = new ArrayList<>();
        for (PetBean petBean : mAllPetList) {
            if (BluetoothUtils.isBluetoothOn(getActivity()) && HardwarePreferencesStore.getBlueWalkEnableByPetId(getLoginAccount(), petBean.id))
                if (petBean.deviceInfo != null && petBean.deviceInfo.onlineStatus == 1 && !TextUtils.isEmpty(petBean.deviceInfo.mac)) {
                    choicePets.add(petBean.deviceInfo.mac);
                }
        }
        return choicePets;
    }

    /**
     * Puts the setting icon and label into their pressed or normal look and toggles the host title
     * bar. The cast requires this fragment to be hosted by HardwareWalkActivity.
     */
    private void setBluetoothSetting(boolean isPress) {
        if (isPress) {
            mSettingIcon.setBackgroundResource(R.drawable.walk_setting_press);
            mSettingTv.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c5788ff));
            ((HardwareWalkActivity) getActivity()).disableTitleBar();
        } else {
            mSettingIcon.setBackgroundResource(R.drawable.selector_walk_setting);
            mSettingTv.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c999999));
            ((HardwareWalkActivity) getActivity()).enableTitleBar();
        }
    }

    private void showBluetoothSettingPop() {
        // Any open popup is dismissed before showing again, and the single popup instance is
        // reused across calls.
        dismissBluetoothSettingPop();
        setBluetoothSetting(true);
        if (mBlueWalkSettingPopWindow == null) {
            mBlueWalkSettingPopWindow = new BlueWalkSettingPopWindow(getActivity());
        }
        mBlueWalkSettingPopWindow.setCallback(new BlueWalkSettingPopWindow.BlueWalkSettingCallback() {
            @Override
            public void onBlueWalkCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The server is called only when the switch value differs from the stored per-pet
                // flag for the chosen pet.
                if (HardwarePreferencesStore.getBlueWalkEnableByPetId(getLoginAccount(), mChoosePet.id) != isChecked) {
                    blueWalkChange(buttonView, isChecked);
                }
            }

            @Override
            public void switchToElectricFence(View view) {
                getDialogModule().showTwoBtnDialog(PetStringUtil.getString(R.string.beibei_text_1004), PetStringUtil.getString(R.string.sure), PetStringUtil.getString(R.string.cancel), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Checked because the dialog can be confirmed after the fragment has
                        // detached. The popup is closed and the scan stopped before the host
                        // switches fragments.
                        if (getActivity() != null) {
                            dismissBluetoothSettingPop();
                            //切换到圈圈模式，那么取消宠物蓝牙监听
                            HardwareManager.getInstance().stopScanBluetoothDevice();
                            //重新开始轨迹
                            ((HardwareWalkActivity) getActivity()).setCurrentMode(17);
                            ((HardwareWalkActivity) getActivity()).setHasNotInitBeginWalk();
                            ((HardwareWalkActivity) getActivity()).switchFragment();
                        }
                    }
                }, null);
            }

            @Override
            public void onPopDismiss() {
                // Every dismissal path ends here, putting the setting icon back to normal and
                // re-enabling the title bar.
                setBluetoothSetting(false);
            }
        });
        // The switch opens showing the stored flag for the chosen pet. Saving the shown flag
        // afterwards stops onSafePostCreate from opening the popup again for this account.
        mBlueWalkSettingPopWindow.show(getRootView(), HardwarePreferencesStore.getBlueWalkEnableByPetId(getLoginAccount(), mChoosePet.id));
        HardwarePreferencesStore.saveIsShowBlueSettingPop(getLoginAccount(), true);
    }

    private void dismissBluetoothSettingPop() {
        if (mBlueWalkSettingPopWindow != null) {
            mBlueWalkSettingPopWindow.dismiss();
        }
    }

    /**
     * Sends a one-element list holding the chosen pet id. On success the screen is redrawn through
     * choosePet, which also rebuilds the scan list. On error the switch is set back to its former
     * value and the error detail is toasted.
     */
    private void blueWalkChange(final CompoundButton buttonView, final boolean isChecked) {
        List<Long> pets = new ArrayList<>();
        pets.add(mChoosePet.id);
        if (isChecked) {
            HardwareController.getInstance().openBluetooth(getLoginAccount(), pets, new Listener<Boolean>() {
                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.dialog_waitting_3), false);
                }

                @Override
                public void onNext(Controller controller, Boolean aBoolean) {
                    getDialogModule().dismissDialog();
                    choosePet(mChoosePet);
                }

                @Override
                public void onError(Controller controller, ClientException clientException) {
                    getDialogModule().dismissDialog();
                    buttonView.setChecked(false);
                    ToastUtils.show(getContext(), clientException.getDetail());
                }
            });
        } else {
            HardwareController.getInstance().closeBluetooth(getLoginAccount(), pets, new Listener<Boolean>() {
                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.dialog_waitting_3), false);
                }

                @Override
                public void onNext(Controller controller, Boolean aBoolean) {
                    getDialogModule().dismissDialog();
                    choosePet(mChoosePet);
                }

                @Override
                public void onError(Controller controller, ClientException clientException) {
                    getDialogModule().dismissDialog();
                    buttonView.setChecked(true);
                    ToastUtils.show(getContext(), clientException.getDetail());
                }
            });
        }
    }

    @Override
    public void onSafeDestroyView() {
        // The popup is dismissed before the superclass tears the view down, since it was shown
        // against getRootView().
        dismissBluetoothSettingPop();
        super.onSafeDestroyView();
    }

    /**
     * Returns true only when it closed a visible popup; otherwise the host handles the back press
     * itself.
     */
    public boolean onBackPressed() {
        //外部是否获取到事件
        boolean isDealthWithEvent = false;
        if (mBlueWalkSettingPopWindow != null && mBlueWalkSettingPopWindow.isShow()) {
            isDealthWithEvent = true;
            dismissBluetoothSettingPop();
        }
        return isDealthWithEvent;
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        try{
            unRegisrerBlueReceive();
        }catch (Exception e){

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeviceBluetoothDisConnectEvent bluetoothEvent) {
        if (bluetoothEvent != null) {
            // These handlers assume that mChoosePet is non-null. Only the
            // chosen pet's MAC changes the status text.
            if (mChoosePet.deviceInfo != null && TextUtils.equals(mChoosePet.deviceInfo.mac, bluetoothEvent.address)) {
                setBluetoothUI(mChoosePet, false);
            }
        }
    }

    /**
     * The connected event mirrors the disconnect handler: only the chosen pet's MAC switches the
     * text to connected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeviceBluetoothConnectedEvent event) {
        if (event != null) {
            if (mChoosePet.deviceInfo != null && TextUtils.equals(mChoosePet.deviceInfo.mac, event.address)) {
                setBluetoothUI(mChoosePet, true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeviceOnlineStatusEvent event) {
        LogUtils.e("BluetoothWalk", "DeviceOnlineStatusEvent");
        // Updates the first pet whose id matches and that has deviceInfo, then stops. Back online
        // and chosen: full choosePet. Online but not chosen: rescan only. Offline and chosen:
        // status redraw without rescanning. Offline and not chosen: nothing is rescanned until the
        // next beginBlueWalk.
        if (event != null&&mAllPetList.size()>0) {
            for (PetBean petBean : mAllPetList) {
                if (event.receiveHardwareOnlineStatusResponseBody.petId == petBean.id && petBean.deviceInfo != null) {
                    petBean.deviceInfo.onlineStatus = event.receiveHardwareOnlineStatusResponseBody.onlineStatus;
                    if (petBean.deviceInfo.onlineStatus == 1) {
                        if (mChoosePet.id == petBean.id) {
                            choosePet(petBean);
                        } else {
                            beginBlueWalk();
                        }
                    } else {
                        if (mChoosePet.id == petBean.id) {
                            boolean isConnectBluetoothAwake = false;
                            if (HardwareManager.getInstance().isBluetoothScanRunning() && !TextUtils.isEmpty(petBean.deviceInfo.mac)) {
                                isConnectBluetoothAwake = HardwareManager.getInstance().isConnectedHardwareBluetooth(petBean.deviceInfo.mac);
                            }
                            setBluetoothUI(petBean, isConnectBluetoothAwake);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        if (requestCode == BLUE_TOOTH_ENABLE_REQUEST) {
            choosePet(mChoosePet);
        }
    }

    /**
     * Reruns choosePet on every adapter state change, including the intermediate turning-on and
     * turning-off states.
     */
    private class BlueReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                choosePet(mChoosePet);
            }
        }
    }

    private void registerBlueReceive() {
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the activity, so unregistration must go to the same activity, as
        // unRegisrerBlueReceive does.
        getActivity().registerReceiver(mBlueReceive, intentFilter);
    }

    private void unRegisrerBlueReceive() {
        if(mBlueReceive!=null&&getActivity()!=null)
            getActivity().unregisterReceiver(mBlueReceive);
    }


}
