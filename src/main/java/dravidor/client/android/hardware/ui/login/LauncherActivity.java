/*
 * Acts as the splash screen. On each post-resume it prunes the activity stack, adds a home-screen
 * shortcut once, requests location, shows the cached launch ad while refreshing the ad config, and
 * schedules a move on. After the delay it opens MainActivity for a logged-in account or
 * StartActivity for a visitor, then finishes. The isGotoNext and isGotoPending flags hold the move
 * until the screen is visible, and a pending move is completed in onSafeResume. The skip button,
 * shown once an ad image loads, can trigger the same move at once.
 */
package dravidor.client.android.hardware.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.StartActivitysUtil;
import callara.client.android.utils.java.UriUtils;
import callara.client.android.utils.shortcut.ShortcutSuperUtils;
import callara.client.android.utils.shortcut.ShortcutUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.ConfigureBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.module.LocationModule;
import dravidor.client.android.hardware.ui.main.MainActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;

public class LauncherActivity extends PetstarActivity {
    public static void launch(Activity activity){
        if(activity != null){
            activity.startActivity(new Intent(activity,LauncherActivity.class));
        }
    }

    private FrescoImageView mLauncherImageView;
    private TextView mJumpToMainView;

    /**
     * Set as soon as jumpNext runs. It stops the delayed task and onSafeResume from moving on a
     * second time.
     */
    private boolean isGotoNext;
    /**
     * Set when the delayed move found the screen not visible, so the next resume performs the move
     * instead.
     */
    private boolean isGotoPending;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        //去掉Activity上面的状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Registers the module that getLocationModule returns in requestLocation.
        registerModule(LocationModule.class);

        setContentView(R.layout.activity_launcher);
        initView();
    }

    @Override
    protected void onSafeResume() {
        super.onSafeResume();
        // Completes a move that the delayed task had to postpone while the screen was hidden.
        if(!isGotoNext && isGotoPending){
            jumpNext();
        }
    }

    @Override
    protected void onSafePostResume() {
        super.onSafePostResume();
        // A visitor closes every other activity. A logged-in account closes down to an existing
        // MainActivity if one is open, otherwise it also closes everything except this screen.
        if(getLoginAccount().isVistor()){
            ActivitiesHelper.getInstance().closeExcept(LauncherActivity.class);
        }else {
            Activity mainActivity = ActivitiesHelper.getInstance().getTopTargetActivity(MainActivity.class);
            if(mainActivity != null){
                ActivitiesHelper.getInstance().closeToTarget(mainActivity);
            }else {
                ActivitiesHelper.getInstance().closeExcept(LauncherActivity.class);
            }
        }
        checkShortcut();
        requestLocation();
        checkConfigure();
        gotoNext();
    }

    private void initView(){
        mLauncherImageView = (FrescoImageView) findViewById(R.id.img);
        mJumpToMainView = (TextView)findViewById(R.id.jump);
    }

    private void requestLocation(){
        getLocationModule().getClientLocation(false,true,true);
    }

    private void checkConfigure(){
        ConfigureBean configureBean = SystemPreferencesStore.getInstance().getLaunchAd(BaseApplication.app);
        // Shows the ad saved by the previous launch's getConfigure. Only the first ad URL is used.
        if(configureBean != null && configureBean.ads != null && !configureBean.ads.isEmpty()){
            loadServerAd(configureBean.ads.get(0), configureBean.redirectUrl);
        }
        // Always refreshes the config, so the ad stored now is the one shown on the next launch.
        getConfigure();
    }

    private void loadServerAd(String uri, final String redirectUrl){
        if(!TextUtils.isEmpty(uri)){
            // With Fresco's DISK_CACHE request level, an image not yet in memory or disk cache is
            // not fetched from the network. An ad therefore appears only once getConfigure has
            // prefetched it on an earlier run.
            mLauncherImageView.setImageURI(UriUtils.parseUri(uri), ImageRequest.RequestLevel.DISK_CACHE, new BaseControllerListener<ImageInfo>(){
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    super.onFinalImageSet(id, imageInfo, animatable);
                    // The image may arrive after the activity is destroyed. The skip button is
                    // wired and shown only while it is alive.
                    if (!isDestroyedActivity()) {
                        mJumpToMainView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                jumpNext();
                            }
                        });
                        mJumpToMainView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Tapping the ad opens its redirect URL in the web view with an empty title.
            mLauncherImageView.setOnClickListener(new OnNotFastClickListener(){
                @Override
                public void onSafeClickNotFast(View v) {
                    PublicWebViewActivity.launch(getActivity(), redirectUrl, "");
                }
            });
        }
    }

    private void getConfigure(){
        Controller controller = BusinessControllers.getInstance().getConfigure(getLoginAccount(), new Listener<ConfigureBean>(){
            @Override
            public void onNext(Controller controller, ConfigureBean data) {
                SystemPreferencesStore.getInstance().saveLaunchAd(BaseApplication.app, data);
                if(data != null && data.ads != null && !data.ads.isEmpty()){
                    // Prefetches the first ad to disk, which is what lets the DISK_CACHE load in
                    // loadServerAd succeed next time.
                    getLoginAccount().getImageCacheManager().getFrescoCacheManager().prefetchToDiskCache(data.ads.get(0));
                }
            }
        });
        registController(controller);
    }

    private void gotoNext(){
        // Runs on the UI thread after the 1000 ms delay. If the screen is not visible it only
        // marks the move as pending.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyedActivity() && !isGotoNext) {
                    if(isVisibleToUser()){
                        jumpNext();
                    }else {
                        isGotoPending = true;
                    }
                }
            }
        },1000L);
    }

    private void jumpNext(){
        // Marked before any intents are started, so the timer and resume paths see that the move
        // is done.
        isGotoNext = true;
        StartActivitysUtil startActivitysUtil = new StartActivitysUtil();
        if(!getLoginAccount().isVistor()){
            startActivitysUtil.addIntent(MainActivity.getLaunchIntent(getActivity()));
        }else {
            startActivitysUtil.addIntent(StartActivity.getLaunchIntent(getActivity()));
        }
        startActivitysUtil.addIntent(checkGuideActivity());
        startActivitysUtil.start(this);
        finish();
    }

    private Intent checkGuideActivity(){
        // Only when the flag keyed by 121 is still set are flags updated. A set flag keyed by 0
        // clears both flags; otherwise only the 121 flag is cleared. The method always returns
        // null.
        if (ClientUtils.isFirstOpenAppVersion(getContext(), "all", 121)) {
            if(!ClientUtils.isFirstOpenAppVersion(getContext(), "all", 0 )) {
                //新版本
                ClientUtils.setFirstOpenAppVersion(getContext(), "all", 121, false);
            }else {
                //新安装，无介绍页面
                ClientUtils.setFirstOpenAppVersion(getContext(), "all", 121, false);
                ClientUtils.setFirstOpenAppVersion(getContext(), "all", 0, false);
            }
        }
        return null;
    }

    private void checkShortcut() {
        // The preference is marked before the attempt, so the shortcut is tried at most once even
        // if adding it throws. Any exception is swallowed.
        if (!SystemPreferencesStore.getInstance().isSetLauncherShortcut(getContext())) {
            SystemPreferencesStore.getInstance().setLauncherShortcut(getContext());
            try {
                if (!ShortcutSuperUtils.isShortCutExist(this, PetStringUtil.getString(R.string.app_name), getMainShortCutIntent())) {
                    ShortcutUtils.addShortcut(this, getMainShortCutIntent(), PetStringUtil.getString(R.string.app_name), false, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                }
            } catch (Exception e) {
            }
        }
    }

    private Intent getMainShortCutIntent() {
        // A MAIN/LAUNCHER intent aimed at this activity, the same one used both to check for an
        // existing shortcut and to create one.
        Intent shortCutIntent = new Intent(Intent.ACTION_MAIN);
        shortCutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortCutIntent.setClass(this, LauncherActivity.class);
        return shortCutIntent;
    }
}
