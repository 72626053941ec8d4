/*
 * Shows and manages one pet's tracking device: its status, power level, device number, name and
 * data use, plus power-off, restart, unbinding and two payment plans. The PetBean passed through
 * launch is the shared state, and its deviceInfo is replaced or edited in place by network
 * results, bus events and menu actions. After each change, refreshDeviceInfo redraws the status
 * views and the title-bar menu from it. Event-bus registration happens in onSafePostCreate and is
 * undone in onSafeRelease. Unbinding returns RESULT_OK with the pet id to the launching activity,
 * and a successful payment closes the page.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.droppy.DroppyClickCallbackInterface;
import callara.client.android.uilibrary.droppy.DroppyMenuItem;
import callara.client.android.uilibrary.droppy.DroppyMenuPopup;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.java.UriUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.DeviceInfoBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.hardware.DeviceOnlineStatusEvent;
import dravidor.client.android.hardware.library.event.hardware.DevicePowerEvent;
import dravidor.client.android.hardware.library.event.pay.PaySuccessEvent;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.GuideTipPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.guide.GuideTipUtil;
import dravidor.client.android.hardware.ui.message.UserMessageActivity;
import dravidor.client.android.hardware.ui.pay.PayActivity;
import dravidor.client.android.hardware.uilibrary.publicview.RotationImageView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 硬件设备设置页面
 */
public class PetHardwareSettingActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private TextView mPetName;
    private TextView mHardWareNumber;
    private TextView mHardWareName;
    private TextView mHardWareFlow;
    private ImageView offlineView;
    private ImageView mPowerState;
    private TextView mHardWareRomVersion;
    private TextView mStateText;
    private FrescoImageView mPetIcon;
    private Button mUnBindBtn;
    private RotationImageView mRetryIcon;
    /**
     * Pet whose device is shown, read from the "petBean" extra. Every handler reads or writes its
     * deviceInfo, which can be null before the first fetch completes or when no device is bound.
     */
    private PetBean mPetBean;
    private View mHardWareFlowLayout;
    /**
     * Only set when the first-time guide tip is shown, so it is null-checked before being
     * cancelled on release.
     */
    private AnimatorSet mAnimatorSet;

    private TextView mMonth1Tv;
    private TextView mMonth2Tv;
    private TextView mPrice1Tv;
    private TextView mPrice2Tv;


    /**
     * Starts the page with request code 8214; the bean must be Serializable because onSafeCreate
     * reads it back with getSerializableExtra. After a successful unbind the caller receives
     * RESULT_OK with a "pet_id" extra.
     */
    public static void launch(Activity activity, PetBean bean) {
        Intent intent = new Intent(activity, PetHardwareSettingActivity.class);
        intent.putExtra("petBean", bean);
        activity.startActivityForResult(intent, 8214);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_hardware_setting);
        // Must run before initView, which dereferences mPetBean for the icon and name; a missing
        // extra would fail there.
        mPetBean = (PetBean) getIntent().getSerializableExtra("petBean");
        initTitleBar();
        initView();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Both buses are registered because the @Subscribe handlers below can be posted on either;
        // onSafeRelease unregisters the same two.
        EventBusUtil.getInstance().getMessageEventBus().register(this);
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        // Draws whatever deviceInfo came with the bean first, so the page is filled at once;
        // initData then fetches current values and redraws.
        refreshDeviceInfo();
        initData();
        HardwareStatistics.addStatisticEvent(10003035);
        initTipView();
    }

    private void initTipView() {
        final View tipLayout = findViewById(R.id.tip_layout_beibei);
        View tipImage = findViewById(R.id.tip_img_beibei);
        // The tip and its animation appear only until the logged-in account has dismissed them
        // once. The click listener is attached either way, but the layout is only visible on that
        // first showing.
        if (!GuideTipPreferencesStore.hasShowedTipHardwareSetting(AccountManager.getInstance().getLoginAccount())) {
            tipImage.setVisibility(View.VISIBLE);
            mAnimatorSet = GuideTipUtil.showAnimator(tipImage);
            tipLayout.setVisibility(View.VISIBLE);
        }
        tipLayout.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                tipLayout.setVisibility(View.GONE);
                // Saving the flag here, on dismissal rather than on display, keeps the tip coming
                // back until the user taps it away.
                GuideTipPreferencesStore.saveHasShowedTipHardwareSetting(AccountManager.getInstance().getLoginAccount(), true);
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView(PetStringUtil.getString(R.string.device_setting));
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
    }
    /**
     * Despite the name, this rebinds the right view's icon and click listener on every call, and
     * only the last line depends on the flag; refreshDeviceInfo calls it on each redraw.
     */
    private void setTitleBarRightVisible(boolean visible) {
        mTitleBar.setRightView(R.drawable.selector_ic_more);
        mTitleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                showPopWindow(mTitleBar.getRightView());
            }
        });
        mTitleBar.getRightView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The menu callback's id follows insertion order: 0 is the first item (power-off icon), 1 the
     * second (restart icon).
     */
    private void showPopWindow(TextView tv) {
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(getActivity(), tv);
        builder.triggerOnAnchorClick(false);
        builder.addMenuItem(new DroppyMenuItem(PetStringUtil.getString(R.string.pet_text_1525), R.drawable.hardware_off, "#ffffff", 14))
                .addSeparator(ScreenUtils.dp2px(getContext(), 10), 0, ScreenUtils.dp2px(getContext(), 10), 0)
                .addMenuItem(new DroppyMenuItem(PetStringUtil.getString(R.string.pet_text_1526), R.drawable.hardware_restart, "#ffffff", 14));

        builder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                if (id == 0) {
                    getDialogModule().showTwoButtonDialog(
                            null,
                            PetStringUtil.getString(R.string.pet_text_353),
                            PetStringUtil.getString(R.string.pet_text_136),
                            PetStringUtil.getString(R.string.pet_text_802),
                            false, new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // No listener is passed, so the result of the power-off
                                    // request is not observed; local state is updated right away
                                    // instead.
                                    HardwareController.getInstance().deviceOff(getLoginAccount(), mPetBean.id, null);
                                    // With onoff no longer 1, the refresh below hides the more
                                    // menu, and onlineStatus 2 makes it draw the offline state.
                                    mPetBean.deviceInfo.onoff = 0;
                                    // 2: offline
                                    mPetBean.deviceInfo.onlineStatus = 2;
                                    refreshDeviceInfo();
                                }
                            }, null);
                    // This statistic is logged when the confirmation dialog opens, before the user
                    // confirms or cancels; the same holds for the restart entry.
                    HardwareStatistics.addStatisticEvent(10003038);
                } else if (id == 1) {
                    getDialogModule().showTwoButtonDialog(
                            null,
                            PetStringUtil.getString(R.string.pet_text_1527),
                            PetStringUtil.getString(R.string.pet_text_136),
                            PetStringUtil.getString(R.string.pet_text_802),
                            false, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            HardwareController.getInstance().restart(getLoginAccount(), mPetBean.id, new Listener<Boolean>() {
                                @Override
                                public void onNext(Controller controller, Boolean result) {
                                    super.onNext(controller, result);
                                    ToastUtils.show(getActivity(), PetStringUtil.getString(R.string.pet_text_1528));
                                }

                                @Override
                                public void onError(Controller controller, ClientException e) {
                                    super.onError(controller, e);
                                    // Error code 6704 gets its own dialog offering to open the
                                    // message page; any other failure only shows a generic toast.
                                    if (e.getCode() == 6704) {
                                        showRestartDialog();
                                    } else {
                                        ToastUtils.show(getActivity(), PetStringUtil.getString(R.string.pet_text_1529));
                                    }
                                }
                            });
                        }
                    }, null);
                    HardwareStatistics.addStatisticEvent(10003039);
                }
            }
        });
        builder.build().show(ScreenUtils.dp2px(getContext(),10), 0);
    }

    private void showRestartDialog() {
        getDialogModule().showTwoBtnDialog(
                PetStringUtil.getString(R.string.pet_text_1547),
                PetStringUtil.getString(R.string.pet_text_1549),
                PetStringUtil.getString(R.string.pet_text_1523),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Opens the user message page, passing 13000L as its argument.
                        UserMessageActivity.launch(getActivity(), 13000L);
                    }
                }, null);
    }

    public void initView() {
        mPetName = (TextView) findViewById(R.id.name);
        mStateText = (TextView) findViewById(R.id.state_text);
        offlineView = (ImageView) findViewById(R.id.offline_view);
        mHardWareNumber = (TextView) findViewById(R.id.hardware_number);
        mHardWareName = (TextView) findViewById(R.id.hardware_name);
        mHardWareRomVersion = (TextView) findViewById(R.id.hardware_version);
        mHardWareFlow = (TextView) findViewById(R.id.flow_check);
        mPetIcon = (FrescoImageView) findViewById(R.id.pet_icon);
        mPowerState = (ImageView) findViewById(R.id.power_state);

        // The pet icon and name come only from the launch bean and are not redrawn by later device
        // refreshes.
        mPetIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mPetBean.icon)));
        mPetName.setText(mPetBean.name);
        mUnBindBtn = (Button) findViewById(R.id.cancel_bind);
        mRetryIcon = (RotationImageView) findViewById(R.id.retry_icon);
        mHardWareFlowLayout = findViewById(R.id.flow_layout);
        mHardWareFlowLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Tapping the data-use row starts a new device-info request, which also spins
                // mRetryIcon again through onStart.
                initData();
            }
        });
        mUnBindBtn.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                HardwareStatistics.addStatisticEvent(10003036);

                getDialogModule().showTwoButtonDialog(
                        null,
                        PetStringUtil.getString(R.string.pet_text_729),
                        PetStringUtil.getString(R.string.pet_text_211),
                        PetStringUtil.getString(R.string.pet_text_802),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                HardwareController.getInstance().cancelBind(getLoginAccount(), mPetBean.id, new Listener<Boolean>() {
                                    @Override
                                    public void onStart(Controller controller) {
                                        // The progress dialog is shown before the request runs;
                                        // onError dismisses it, and so does a successful onNext.
                                        getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_365), true);
                                        super.onStart(controller);
                                    }

                                    @Override
                                    public void onNext(Controller controller, Boolean model) {
                                        // Only a true result unbinds on the client side: logs the
                                        // statistic, sets the result with the pet id and closes
                                        // the page so the caller can drop the device.
                                        if (model) {
                                            getDialogModule().dismissDialog();

                                            HardwareStatistics.addStatisticEvent(10003037);

                                            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1104));
                                            Intent intent = new Intent();
                                            intent.putExtra("pet_id", mPetBean.id);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    }
                                    @Override
                                    public void onError(Controller controller, ClientException e) {
                                        super.onError(controller, e);
                                        getDialogModule().dismissDialog();
                                        ToastUtils.show(getContext(), e.getDetail());
                                    }
                                });
                            }
                        },
                        null);
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.pay_six_month_layout, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                // Payment needs the device id, so both plan buttons do nothing until deviceInfo
                // has been loaded.
                if (mPetBean.deviceInfo == null)
                    return;
                // The two plans differ only in the last two arguments to PayActivity.launch: (1,
                // 2900) here and (2, 5700) for the other layout.
                PayActivity.launch(getActivity(), mPetBean.deviceInfo.id, 1, 2900);
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.pay_one_year_layout, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                if (mPetBean.deviceInfo == null)
                    return;
                PayActivity.launch(getActivity(), mPetBean.deviceInfo.id, 2, 5700);
            }
        });

        mMonth1Tv = (TextView) findViewById(R.id.month1_tv);
        mMonth2Tv = (TextView) findViewById(R.id.month2_tv);
        mPrice1Tv = (TextView) findViewById(R.id.price1_tv);
        mPrice2Tv = (TextView) findViewById(R.id.price2_tv);
    }

    /**
     * Maps a reading to one of five icons in steps of 20, with upper bounds inclusive. For
     * example, 55 fails the 20 and 40 checks and takes icon3, and 80 still takes icon4. Zero or
     * negative readings take icon1. Readings above 100 match no branch, so the view is made
     * visible but keeps whatever image it already had.
     */
    private void setPowerIcon(int electricity) {
        mPowerState.setVisibility(View.VISIBLE);
        if (electricity <= 20) {
            mPowerState.setImageResource(R.drawable.location_power_icon1);
        } else if (electricity <= 40) {
            mPowerState.setImageResource(R.drawable.location_power_icon2);
        } else if (electricity <= 60) {
            mPowerState.setImageResource(R.drawable.location_power_icon3);
        } else if (electricity <= 80) {
            mPowerState.setImageResource(R.drawable.location_power_icon4);
        } else if (electricity <= 100) {
            mPowerState.setImageResource(R.drawable.location_power_icon5);
        }
    }

    // onlineStatus: 1 online, 2 offline, 3 unbound, anything else shut down
    private void refreshDeviceInfo() {
        // The unbound or null case returns early, before the lines below that read deviceInfo
        // fields; the device number, name and data-use texts then keep their earlier values.
        if (mPetBean.deviceInfo == null || mPetBean.deviceInfo.onlineStatus == 3) {
            mStateText.setText(PetStringUtil.getString(R.string.pet_text_318));
            mPowerState.setVisibility(View.GONE);
            offlineView.setBackgroundResource(R.drawable.hardware_unbound_icon);
            offlineView.setVisibility(View.VISIBLE);
            setTitleBarRightVisible(false);
            return;
        } else if (mPetBean.deviceInfo.onlineStatus == 1) {
            mStateText.setText(PetStringUtil.getString(R.string.pet_text_104));
            // Only the online state shows a battery icon; every other state hides it and shows the
            // offline or unbound image.
            setPowerIcon(mPetBean.deviceInfo.electricity);
            offlineView.setVisibility(View.GONE);
        } else if (mPetBean.deviceInfo.onlineStatus == 2) {
            mStateText.setText(PetStringUtil.getString(R.string.pet_text_1028));
            mPowerState.setVisibility(View.GONE);
            offlineView.setBackgroundResource(R.drawable.hardware_offline_icon);
            offlineView.setVisibility(View.VISIBLE);
        } else {
            mStateText.setText(PetStringUtil.getString(R.string.has_been_dowm));
            mPowerState.setVisibility(View.GONE);
            offlineView.setBackgroundResource(R.drawable.hardware_offline_icon);
            offlineView.setVisibility(View.VISIBLE);
        }
        // Concatenating with an empty string turns the numeric id into text for setText.
        mHardWareNumber.setText("" + mPetBean.deviceInfo.id);
        mHardWareName.setText(mPetBean.deviceInfo.name);
        // The stored data-use value is inserted into a formatted string resource.
        mHardWareFlow.setText(String.format(PetStringUtil.getString(R.string.pet_text_1000), mPetBean.deviceInfo.lasetFlux));
        // The "more" menu holds power-off and restart, so it is only wanted while the device
        // reports onoff == 1; setTitleBarRightVisible hides it when this flag is false.
        setTitleBarRightVisible(mPetBean.deviceInfo.onoff == 1);
    }

    private void initData() {
        // Can redraw twice per request: once from cached data in onCacheComplete, then again when
        // the network result arrives in onNext. Each replaces the whole deviceInfo, which also
        // drops the local onoff and onlineStatus edits made by the power-off action.
        HardwareController.getInstance().deviceInfo(getLoginAccount(), mPetBean.id, new Listener<DeviceInfoBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                // Starts the retry icon's rotation when the request begins.
                mRetryIcon.start(true);
            }

            @Override
            public void onCacheComplete(Controller controller, DeviceInfoBean model) {
                super.onCacheComplete(controller, model);
                mPetBean.deviceInfo = model;
                refreshDeviceInfo();
            }

            @Override
            public void onNext(Controller controller, DeviceInfoBean model) {
                super.onNext(controller, model);
                mPetBean.deviceInfo = model;
                refreshDeviceInfo();
            }

            @Override
            public void onComplete(Controller controller) {
                // Both onComplete and onError only defer to the base listener, so a failed request
                // leaves the last drawn state on screen.
                super.onComplete(controller);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                super.onError(controller, e);
            }
        });
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Unregistering here matches the two registrations in onSafePostCreate, so bus events no
        // longer reach this page once it is released.
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Cancels the guide-tip animation only if it was created.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }

        if (mRetryIcon != null) {
            // The retry icon's own resources are released along with the page.
            mRetryIcon.release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeviceOnlineStatusEvent event) {
        // Only events for this pet count, matched by pet id. A status change triggers a full
        // refetch rather than editing the status locally, but only once deviceInfo exists.
        if (mPetBean != null && event != null && event.receiveHardwareOnlineStatusResponseBody.petId == mPetBean.id) {
            if (mPetBean.deviceInfo == null)
                return;
            initData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DevicePowerEvent event) {
        if (event == null || mPetBean == null)
            return;
        // Events for other pets are ignored. For this pet, only the battery level is patched in
        // place, and the full redraw then picks the icon from it.
        if (event.petId == mPetBean.id) {
            // A power reading cannot be stored without a deviceInfo, so it is dropped until the
            // first fetch fills one in.
            if (mPetBean.deviceInfo == null)
                return;
            mPetBean.deviceInfo.electricity = event.electricity;
            refreshDeviceInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PaySuccessEvent event) {
        if (event == null) {
            return;
        }
        // Any non-null payment success closes this page, without checking which device was paid
        // for.
        finish();
    }
}
