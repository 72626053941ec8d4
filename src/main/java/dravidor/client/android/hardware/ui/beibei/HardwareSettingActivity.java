/*
 * Shows the hardware notice settings screen. Four switches mirror bits 0 to 3 of the fourth byte
 * of the login account's notice setting int, and two optional rows open shop and about pages in a
 * web view. The switches are filled from the account first, then refreshed again once a getNotice
 * request completes or fails. Flipping a switch updates its bit in mSetting, logs a statistic and
 * sends the whole packed value through setNotice, and on error the switch and the bit are put
 * back. Listeners are detached around every programmatic setChecked so that redrawing or restoring
 * state does not send another request.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.java.BitUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.commandhandler.DraviDorCommandHandlers;
import dravidor.client.android.hardware.library.bean.SettingNoticeBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.HardwarePreferencesStore;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 硬件设置
 */
public class HardwareSettingActivity extends PetstarActivity{

    private TitleBar mTitleBar;
    private SwitchButton mFenceCheckBox;
    private SwitchButton mWalkCheckBox;
    private SwitchButton mChargeCheckBox;
    private SwitchButton mPowersaveCheckBox;
    private DraviDorCommandHandlers mDraviDorCommandHandlers;
    /**
     * Working copy of the account's notice setting split into bytes; only index 3 is read or
     * written here, and it stays null until refreshUI first runs.
     */
    private byte[] mSetting;

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, HardwareSettingActivity.class));
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);

        setContentView(R.layout.activity_hard_ware_setting);

        // Order matters: initView must bind the switches before setListener and refreshUI touch
        // them, and refreshUI shows the account's current value before the network call returns.
        initTitleBar();
        initView();
        setListener();
        refreshUI();
        // Both callbacks redraw the switches and the web rows, so the screen re-reads the account
        // and the stored URLs whether the request succeeded or not.
        HardwareController.getInstance().getNotice(getLoginAccount(), new Listener<SettingNoticeBean>() {
            @Override
            public void onComplete(Controller controller) {
                refreshUI();
                setDeviceWebUrlUi();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                refreshUI();
                setDeviceWebUrlUi();
            }
        });
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
    }

    /**
     * Rebuilds mSetting from the account on every call, which discards any local edits not yet
     * sent. Bit 3 is inverted for the power save switch: a clear bit shows it checked. For
     * example, a byte of 0b0101 checks fence and charge, leaves walk off, and shows power save on.
     */
    private void refreshUI() {
        int hardwareNoticeSetting = getLoginAccount().getHardwareNoticeSetting();
        mSetting = Helper.int2Bytes(hardwareNoticeSetting);
        // setChecked on a switch whose state changes fires its listener, so the listeners are
        // removed here to keep the redraw from sending setNotice requests.
        setListenerIsNull();
        mFenceCheckBox.setChecked(BitUtils.checkBitValue(mSetting[3],0));
        mWalkCheckBox.setChecked(BitUtils.checkBitValue(mSetting[3],1));
        mChargeCheckBox.setChecked(BitUtils.checkBitValue(mSetting[3],2));
        mPowersaveCheckBox.setChecked(!BitUtils.checkBitValue(mSetting[3],3));
        setListener();
    }

    private void setListenerIsNull() {
        mFenceCheckBox.setOnCheckedChangeListener(null);
        mWalkCheckBox.setOnCheckedChangeListener(null);
        mChargeCheckBox.setOnCheckedChangeListener(null);
        mPowersaveCheckBox.setOnCheckedChangeListener(null);
    }

    /**
     * Each listener edits mSetting first and then sends it, passing !isChecked as the state to
     * roll back to. Statistic events use type 1 for switched on and 2 for switched off.
     */
    private void setListener() {
        //围栏报警通知
        mFenceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                        // mSetting is null until refreshUI runs; in that case the change is
                        // neither stored nor sent.
                        if (mSetting != null) {
                            //0位代表围栏报警通知 0关闭 1打开
                            if (isChecked) {
                                mSetting[3] = BitUtils.setBitValue(mSetting[3], 0, (byte) 1);
                                HardwareStatistics.addStatisticEvent(10003026, "type", 1L);
                            } else {
                                mSetting[3] = BitUtils.setBitValue(mSetting[3], 0, (byte) 0);
                                HardwareStatistics.addStatisticEvent(10003026, "type", 2L);
                            }
                            setNotice(compoundButton, !isChecked);
                        }
            }
        });
        //步行通知
        mWalkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                        if (mSetting != null) {
                            //1位代表步行通知 0关闭 1打开
                            if (isChecked) {
                                mSetting[3] = BitUtils.setBitValue(mSetting[3], 1, (byte) 1);
                                HardwareStatistics.addStatisticEvent(10003027,"type",1L);
                            } else {
                                mSetting[3] = BitUtils.setBitValue(mSetting[3], 1, (byte) 0);
                                HardwareStatistics.addStatisticEvent(10003027,"type",2L);
                            }
                            setNotice(compoundButton, !isChecked);
                        }
            }
        });

        //充电通知
        mChargeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                        if (mSetting != null) {
                            //2位代表充电通知 0关闭 1打开
                            if (isChecked) {
                                mSetting[3] = BitUtils.setBitValue(mSetting[3], 2, (byte) 1);
                                HardwareStatistics.addStatisticEvent(10003028,"type",1L);
                            } else {
                                mSetting[3] = BitUtils.setBitValue(mSetting[3], 2, (byte) 0);
                                HardwareStatistics.addStatisticEvent(10003028,"type",2L);
                            }
                            setNotice(compoundButton, !isChecked);
                        }
            }
        });

        //省电模式
        mPowersaveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                        if (mSetting != null) {
                            //3位代表省电模式 0代表打开 1代表关闭
                            if (isChecked) {
                                mSetting[3] = BitUtils.setBitValue(mSetting[3], 3, (byte) 0);
                                HardwareStatistics.addStatisticEvent(10003029,"type",1L);
                            } else {
                                mSetting[3] = BitUtils.setBitValue(mSetting[3], 3, (byte) 1);
                                HardwareStatistics.addStatisticEvent(10003029,"type",2L);
                            }
                            setNotice(compoundButton, !isChecked);
                        }
            }
        });
    }

    /**
     * The shop row is shown only when a buy URL is stored and the locale check passes, and the
     * about row only when an about URL is stored. Click listeners are installed only for rows that
     * become visible.
     */
    private void setDeviceWebUrlUi(){
        final SettingNoticeBean settingNoticeBean = HardwarePreferencesStore.getDeviceWebUrl(getLoginAccount());
        if(settingNoticeBean!=null&&!TextUtils.isEmpty(settingNoticeBean.buyUrl)&&LanguageUtil.isCNWithCountry()) {
            getUIModule().setViewInertOnClickListener(R.id.shop_layout, new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    PublicWebViewActivity.launch(getActivity(), settingNoticeBean.buyUrl,"");
                    //设备商城点击
                    HardwareStatistics.addStatisticEvent(10003030);
                }
            });
            findViewById(R.id.shop_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.last_divider).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.shop_layout).setVisibility(View.GONE);
            findViewById(R.id.last_divider).setVisibility(View.GONE);
        }

        // This block runs after the shop block, so last_divider always ends up following the about
        // row's visibility, overriding what the shop block set.
        if(settingNoticeBean!=null&&!TextUtils.isEmpty(settingNoticeBean.aboutUrl)) {
            getUIModule().setViewInertOnClickListener(R.id.about_layout, new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    PublicWebViewActivity.launch(getActivity(), settingNoticeBean.aboutUrl,"");
                    //设备关于点击
                    HardwareStatistics.addStatisticEvent(10003031);
                }
            });
            findViewById(R.id.about_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.last_divider).setVisibility(View.VISIBLE);

        }else{
            findViewById(R.id.about_layout).setVisibility(View.GONE);
            findViewById(R.id.last_divider).setVisibility(View.GONE);
        }

    }
    private void initView() {
        // This runs before the switches are bound, which works because it only touches the shop,
        // about and divider views.
        setDeviceWebUrlUi();
        mFenceCheckBox = (SwitchButton) findViewById(R.id.fence_sound_cb);
        mWalkCheckBox = (SwitchButton) findViewById(R.id.walk_sound_cb);
        mChargeCheckBox = (SwitchButton) findViewById(R.id.charge_sound_cb);
        mPowersaveCheckBox = (SwitchButton) findViewById(R.id.powersave_cb);
    }

    /**
     * 设置到设备端，失败时恢复开关状态
     */
    private void setNotice(final CompoundButton compoundButton, final boolean oldCheckedStatus) {
        // The whole packed int is sent, not just the changed bit, so any earlier edit still held
        // in mSetting goes along too.
        HardwareController.getInstance().setNotice(getLoginAccount(), Helper.bytes2Int(mSetting), new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean result) {
                super.onNext(controller, result);
                // After a successful power save change, the stored count for the power save dialog
                // is reset to 0.
                if (compoundButton == mPowersaveCheckBox) {
                    HardwarePreferencesStore.setShowPowersaveDialogCount(getLoginAccount(), 0);
                }

            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (mSetting != null) {
                    ToastUtils.show(getActivity(),error.getDetail());
                    // Listeners are detached so that restoring the switch does not trigger another
                    // request; setListener at the end reattaches them.
                    setListenerIsNull();
                    //0 表示 围栏
                    //1 表示步行
                    //2 表示 电量
                    //3 省电模式
                    int position = 0;
                    if (compoundButton == mFenceCheckBox) {
                        position = 0;
                        mFenceCheckBox.setChecked(oldCheckedStatus);
                    } else if (compoundButton == mWalkCheckBox) {
                        position = 1;
                        mWalkCheckBox.setChecked(oldCheckedStatus);
                    } else if (compoundButton == mChargeCheckBox) {
                        position = 2;
                        mChargeCheckBox.setChecked(oldCheckedStatus);
                    } else if (compoundButton == mPowersaveCheckBox) {
                        position = 3;
                        mPowersaveCheckBox.setChecked(oldCheckedStatus);
                    }

                    // Rolls the bit back to match oldCheckedStatus, inverted for power save. For
                    // example, turning power save on cleared bit 3 and passed false; on error the
                    // switch is unchecked again and bit 3 is set back to 1.
                    if (position == 3) {
                        if(oldCheckedStatus) {
                            mSetting[3] = BitUtils.setBitValue(mSetting[3], position, (byte) 0);
                        }else{
                            mSetting[3] = BitUtils.setBitValue(mSetting[3], position, (byte) 1);
                        }
                    } else {
                        if(oldCheckedStatus) {
                            mSetting[3] = BitUtils.setBitValue(mSetting[3], position, (byte) 1);
                        }else{
                            mSetting[3] = BitUtils.setBitValue(mSetting[3], position, (byte) 0);
                        }
                    }
                }
                // Reattaches fresh listeners even when mSetting was null, replacing whatever
                // listeners were set before.
                setListener();
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();

        mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_588));

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
    }



}
