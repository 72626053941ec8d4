/*
 * Settings screen with four rows: FAQ, about, clear cache and logout, all routed through one click
 * listener by view id. After creation it starts an asynchronous cache size calculation. Its
 * callbacks write the size into mCaccheSizeTv and set isGetCacleSizeComplete, which clearCache
 * checks before it clears anything. Logout goes through a two-button confirmation dialog.
 * onSafeRelease cancels the size calculation.
 */
package dravidor.client.android.hardware.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.SizeUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.PetstarApplication;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.StatisticsController;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.statistics.CommonStatistics;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.liuliu.manager.WalkPetManager;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 设置页
 */
public class SettingActivity extends PetstarActivity {
    /**
     * Holds the cache size text; both refreshCacheSize and the clear-cache callbacks write to it.
     */
    private TextView mCaccheSizeTv;
    /**
     * Handle of the running size calculation, kept so onSafeRelease can cancel it.
     */
    private Controller mCacheSizeController;

    /**
     * Set false when the size calculation starts and true when it completes or fails; while false,
     * clearCache shows a dialog instead of clearing.
     */
    private boolean isGetCacleSizeComplete = false;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SettingActivity.class));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initTitleBar();
        initView();
    }

    /**
     * 初始化view
     */
    private void initView() {
        mCaccheSizeTv= (TextView) findViewById(R.id.cache_size_tv);

        View faqLayout = findViewById(R.id.FAQ_layout);
        View aboutLayout = findViewById(R.id.about_layout);
        View clearCacheLayout = findViewById(R.id.clear_cache_layout);
        View logoutLayout = findViewById(R.id.logout_layout);

        faqLayout.setOnClickListener(mOnClickListener);
        aboutLayout.setOnClickListener(mOnClickListener);
        clearCacheLayout.setOnClickListener(mOnClickListener);
        logoutLayout.setOnClickListener(mOnClickListener);
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_588));
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Starts the size calculation only after initView has bound mCaccheSizeTv, which the
        // callbacks write to.
        refreshCacheSize();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Stops the size calculation so its callbacks no longer touch this activity's views.
        cancelController(mCacheSizeController);
    }

    /**
     * One listener is shared by the four rows and dispatches on the clicked view's id; ids not
     * listed fall through and do nothing.
     */
    private View.OnClickListener mOnClickListener=new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View v) {
            switch (v.getId()){
                case R.id.FAQ_layout:
                    // The FAQ page URL is picked by the account's current language. The click is
                    // also recorded as a statistics event with a fixed code.
                    String lan = LanguageUtil.getCurrentLanguage(getLoginAccount());
                    PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getFAQUrl(lan), PetStringUtil.getString(R.string.setting_faq));
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics
                            .newCommonStatistics(10006058));
                    break;
                case R.id.about_layout:
                    AboutActivity.launch(getActivity());
                    break;
                case R.id.clear_cache_layout:
                    clearCache();
                    break;
                case R.id.logout_layout:
                    showLogoutDialog();
                    break;
            }
        }
    };

    private void showLogoutDialog() {
        // The callback passed here carries the logout steps; the trailing null supplies no second
        // callback.
        getDialogModule().showTwoBtnDialog(PetStringUtil.getString(R.string.pet_text_1128), PetStringUtil.getString(R.string.pet_text_136), PetStringUtil.getString(R.string.pet_text_802), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                //退出liuliu
                WalkPetManager.getInstance().clearAllWalkPet();
                // Order: walk pets are cleared first, then the account logout request goes out
                // with no listener, and finally the application-wide logout runs.
                UserController.getInstance().logout(getLoginAccount(),null);
                PetstarApplication.app.logout(null);
            }
        },null);
    }

    private void refreshCacheSize() {
        // onStart resets the completion flag and shows a placeholder text. onNext formats the byte
        // count, so a formatted value X is shown as "(X)". Completion and error both set the flag,
        // so clearing becomes possible even when the size could not be computed.
        mCacheSizeController = BusinessControllers.getInstance().calculateCacheSize(getLoginAccount(),new Listener<Long>() {

            @Override
            public void onStart(Controller controller) {
                isGetCacleSizeComplete = false;
                mCaccheSizeTv.setText(PetStringUtil.getString(R.string.pet_text_572));
            }

            @Override
            public void onNext(Controller controller,Long result) {

                String size = SizeUtils.formetFileSize(result);
                mCaccheSizeTv.setText("(" + size + ")");
            }

            @Override
            public void onComplete(Controller controller) {
                isGetCacleSizeComplete = true;
            }

            @Override
            public void onError(Controller controller,ClientException error) {
                isGetCacleSizeComplete = true;
            }
        });
    }

    private void clearCache() {
        // While the size is still being calculated, a dialog with only a negative button is shown
        // and nothing is cleared.
        if (!isGetCacleSizeComplete){
            new MaterialDialog.Builder(getActivity()).content(PetStringUtil.getString(R.string.pet_text_634)).negativeText(PetStringUtil.getString(R.string.pet_text_802)).show();
        }else {
            // A progress dialog covers the clear. onNext writes the returned string as is, without
            // the parentheses used for the size. Both completion and error dismiss the dialog
            // before showing a toast.
            BusinessControllers.getInstance().clearAllCache(getLoginAccount(),getActivity(),new Listener<String>() {

                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.dialog_waitting_3),true);
                }

                @Override
                public void onNext(Controller controller,String result) {
                    mCaccheSizeTv.setText(result);
                }

                @Override
                public void onComplete(Controller controller) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_101));
                }

                @Override
                public void onError(Controller controller,ClientException error) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), error.getDetail());
                }

            });
        }
    }

}
