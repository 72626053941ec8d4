package dravidor.client.android.hardware.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.IntentUtils;

import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.commandhandler.DraviDorCommandHandlers;
import dravidor.client.android.hardware.library.bean.AdBean;
import dravidor.client.android.hardware.library.controller.StatisticsController;
import dravidor.client.android.hardware.library.statistics.CommonStatistics;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.beibei.HardwareMainActivity;
import dravidor.client.android.hardware.ui.beibei.HardwareWalkActivity;
import dravidor.client.android.hardware.ui.beibei.manager.HardwareManager;
import dravidor.client.android.hardware.ui.bowl.BowlMainActivity;
import dravidor.client.android.hardware.ui.liuliu.LiuliuMainActivity;
import dravidor.client.android.hardware.ui.pet.me.AddPetActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.publicview.AdsView;

public class HomeFragment extends PetstarFragment {

    private TextView mHardwareBeiBeiDescribe;
    private AdsView mAdsView;
    private View mFragmentView;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Nullable
    @Override
    public View onSafeCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_home, null, false);
        return mFragmentView;
    }

    @Override
    public void onSafeViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onSafeViewCreated(view, savedInstanceState);

        initView();
    }

    private void initView() {
        mHardwareBeiBeiDescribe = (TextView) mFragmentView.findViewById(R.id.beibei_tip_tv);
        View beibeiLayout = mFragmentView.findViewById(R.id.beibei_layout);

        View bowlLayout = mFragmentView.findViewById(R.id.bowl_layout);
        View liuliuLayout = mFragmentView.findViewById(R.id.liuliu_layout);

        beibeiLayout.setOnClickListener(mOnClickListener);
        bowlLayout.setOnClickListener(mOnClickListener);
        liuliuLayout.setOnClickListener(mOnClickListener);

        mAdsView = (AdsView) mFragmentView.findViewById(R.id.ad_view);
        mAdsView.setTypeAndListener(203, mAdsViewOnAdsViewClickListener);
    }

    private AdsView.OnAdsViewClickListener mAdsViewOnAdsViewClickListener = new AdsView.OnAdsViewClickListener() {

        @Override
        public void onClick(AdBean adBean) {
            if (adBean.openType == 1) {
                PublicWebViewActivity.launch(getActivity(), adBean.redirectUrl, adBean.content);
            } else if (adBean.openType == 2) {
                new DraviDorCommandHandlers(getActivity()).executeCommand(adBean.redirectUrl);
            } else if (adBean.openType == 3) {
                if (getActivity() == null) {
                    return;
                }
                Intent intent = IntentUtils.openLink(adBean.redirectUrl);
                if (IntentUtils.isIntentAvailable(getActivity(), intent)) {
                    getActivity().startActivity(intent);
                } else {
                    //如果找不到系统提供的打开url的程序，弹Toast提示
                    ToastUtils.show(getActivity(), PetStringUtil.getString(R.string.pet_text_714));
                }
            }
        }
    };

    private View.OnClickListener mOnClickListener = new OnNotFastClickListener() {

        @Override
        public void onSafeClickNotFast(View view) {
            switch (view.getId()) {
                case R.id.beibei_layout:
                    if (getLoginAccount().getPets().size() > 0) {
                        if (HardwareManager.getInstance().isWalkRunning()) {
                            HardwareWalkActivity.launch(getActivity(), 17);
                        } else if (HardwareManager.getInstance().isBluetoothScanRunning()) {
                            HardwareWalkActivity.launch(getActivity(), 34);
                        } else {
                            HardwareMainActivity.launch(getActivity());
                        }
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10002005));
                    } else {
                        getDialogModule().showTwoButtonDialog(null, PetStringUtil.getString(R.string.pet_text_1289), PetStringUtil.getString(R.string.pet_text_704), PetStringUtil.getString(R.string.pet_text_802), false, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                AddPetActivity.launchToHardware(getActivity());
                            }
                        }, null);
                    }
                    break;
                case R.id.bowl_layout:
                    if (getLoginAccount().getPets().size() > 0) {
                        BowlMainActivity.launch(getActivity());
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10002006));
                    } else {
                        getDialogModule().showTwoButtonDialog(null, PetStringUtil.getString(R.string.pet_text_1289), PetStringUtil.getString(R.string.pet_text_704), PetStringUtil.getString(R.string.pet_text_802), false, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                AddPetActivity.launchToBowl(getActivity());
                            }
                        }, null);
                    }
                    break;
                case R.id.liuliu_layout:
                    if (getLoginAccount().getPets().size() > 0) {
                        LiuliuMainActivity.launch(getActivity());

                    } else {
                        getDialogModule().showTwoButtonDialog(null, PetStringUtil.getString(R.string.pet_text_1289), PetStringUtil.getString(R.string.pet_text_704), PetStringUtil.getString(R.string.pet_text_802), false, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                AddPetActivity.launchToBowl(getActivity());
                            }
                        }, null);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onSafeVisibilityChanged(boolean visible, boolean happenedInSetUserVisibleHintMethod) {
        super.onSafeVisibilityChanged(visible, happenedInSetUserVisibleHintMethod);
        if (visible) {
            refreshHardwareCardStatus();
            if (mAdsView != null) {
                mAdsView.checkData();
                mAdsView.startViewpagerScroll();
            }
        } else {
            if (mAdsView != null) {
                mAdsView.stopViewpagerScroll();
            }
        }
    }

    private void refreshHardwareCardStatus() {
        if (HardwareManager.getInstance().isWalkRunning() || HardwareManager.getInstance().isBluetoothScanRunning()) {
            mHardwareBeiBeiDescribe.setText(PetStringUtil.getString(R.string.pet_text_973));
        } else {
            mHardwareBeiBeiDescribe.setText(PetStringUtil.getString(R.string.pet_text_374));
        }
    }

    @Override
    public void onSafeDestroy() {
        super.onSafeDestroy();

        if (mAdsView != null) {
            mAdsView.release();
        }
    }
}
