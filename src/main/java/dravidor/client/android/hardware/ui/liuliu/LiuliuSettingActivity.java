/*
 * Shows a settings screen for the logged-in account and reveals two entry rows, each opening a web
 * page, only when the fetched settings carry a URL for that row. onSafeCreate inflates the layout
 * and binds the title bar and both row views; onSafePostCreate then starts the request through
 * LiuliuController. Both the cached and the network result go through refreshUI, and errors only
 * raise a toast. The request handle lives in a field so it can be cancelled before a new request
 * replaces it and registered with the base activity.
 */
package dravidor.client.android.hardware.ui.liuliu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.LiuliuSettingBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LiuliuSettingActivity extends PetstarActivity {

    /**
     * Handle of the current settings request; getSetting cancels it before replacing it and
     * registers the new one.
     */
    private Controller mLiuliuSettingController;

    /**
     * Each row's visibility comes from the layout; refreshUI only ever sets it to VISIBLE and
     * never hides it again.
     */
    private View mBuyLiuliuView;
    private View mAboutLiuliuView;

    /**
     * A null activity is ignored, so callers need not check it.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LiuliuSettingActivity.class));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_liuliu_setting);
        initTitleBar();
        // initView must run before getSetting starts, or refreshUI would find null row fields.
        initView();
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_588));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mBuyLiuliuView = findViewById(R.id.buy_liuliu_layout);
        mAboutLiuliuView = findViewById(R.id.about_liuliu_layout);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        getSetting();
    }

    private void getSetting() {
        // Cancelling first keeps an older request from calling refreshUI after a newer one has
        // started.
        cancelController(mLiuliuSettingController);
        // onCacheComplete and onNext can both fire; each call goes through refreshUI, so the later
        // result simply re-attaches the click listeners with its own URLs.
        mLiuliuSettingController = LiuliuController.getInstance().getSetting(getLoginAccount(), new Listener<LiuliuSettingBean>() {
            @Override
            public void onCacheComplete(Controller controller, LiuliuSettingBean liuliuSettingBean) {
                super.onCacheComplete(controller, liuliuSettingBean);
                refreshUI(liuliuSettingBean);
            }

            @Override
            public void onNext(Controller controller, LiuliuSettingBean liuliuSettingBean) {
                super.onNext(controller, liuliuSettingBean);
                refreshUI(liuliuSettingBean);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                super.onError(controller, e);
                // A failure leaves both rows as they were and only shows the error detail.
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
        registController(mLiuliuSettingController);
    }

    /**
     * A null bean or an empty URL leaves a row untouched, so a row shown by an earlier result
     * stays visible with that result's listener.
     */
    private void refreshUI(final LiuliuSettingBean settingBean) {
        if (settingBean != null) {
            if (!TextUtils.isEmpty(settingBean.buyUrl)) {
                mBuyLiuliuView.setVisibility(View.VISIBLE);
                mBuyLiuliuView.setOnClickListener(new OnNotFastClickListener() {
                    @Override
                    public void onSafeClickNotFast(View v) {
                        PublicWebViewActivity.launch(getActivity(), settingBean.buyUrl, "");
                    }
                });
            }
            if (!TextUtils.isEmpty(settingBean.aboutUrl)) {
                mAboutLiuliuView.setVisibility(View.VISIBLE);
                mAboutLiuliuView.setOnClickListener(new OnNotFastClickListener() {
                    @Override
                    public void onSafeClickNotFast(View v) {
                        PublicWebViewActivity.launch(getActivity(), settingBean.aboutUrl, "");
                    }
                });
            }
        }
    }
}
