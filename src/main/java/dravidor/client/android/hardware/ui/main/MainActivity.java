package dravidor.client.android.hardware.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.liulishuo.filedownloader.FileDownloader;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.dialog.DraviDorDialogBuilder;
import callara.client.android.uilibrary.utils.BadgeUtils;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FixedViewPager;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.download.SystemDownloadManager;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.CheckVersionBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.MessagingController;
import dravidor.client.android.hardware.library.controller.StatisticsController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.message.ReceiveMessageEvent;
import dravidor.client.android.hardware.library.statistics.CommonStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.BusinessPreferencesStore;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.login.FindPasswordActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewFragment;

public class MainActivity extends PetstarActivity {

    private FixedViewPager mFragmentSwitcher;
    private HomeFragment mHomeFragment;
    private PublicWebViewFragment mMallFragment;
    private MeFragment mMeFragment;
    private TextView mHomeBtn;
    private TextView mMallBtn;
    private TextView mMeBtn;
    private static final int TAB_NONE = 0;
    private static final int TAB_HOME = 17;
    private static final int TAB_MALL = 34;//商城
    private static final int TAB_ME = 51;
    private int mCurrentTab = TAB_NONE;

    private static final String KEY_LAUNCH = "launchFromBowl";
    private static final String HOME = "home";
    private static final String MALL = "mall";
    private static final String ME = "me";

    private int mUnReadMessageCount;
    private long mLastExitTime = 0;

    public static Intent getLaunchIntent(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new Intent(activity,MainActivity.class);
    }

    public static void launch(Activity activity) {
        Intent intent = getLaunchIntent(activity);
        if (intent != null) {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.alpha_activityin_slow, R.anim.none_activity);
        }
    }

    public static void launchFromRegister(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity,MainActivity.class).putExtra("isRegister",true);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.alpha_activityin_slow, R.anim.none_activity);
        }
    }


    public static void launchFromSso(Activity activity,boolean isBind) {
        if (activity != null) {
            Intent intent = new Intent(activity,MainActivity.class).putExtra("isBind",isBind);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.alpha_activityin_slow, R.anim.none_activity);
        }
    }

    public static void launchToHome(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity,MainActivity.class);
            intent.putExtra(KEY_LAUNCH, HOME);
            activity.startActivity(intent);
        }
    }

    public static void launchToMall(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity,MainActivity.class);
            intent.putExtra(KEY_LAUNCH, MALL);
            activity.startActivity(intent);
        }
    }

    public static void launchToMe(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity,MainActivity.class);
            intent.putExtra(KEY_LAUNCH, ME);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt("currentTab");
            mLastExitTime = savedInstanceState.getLong("lastExitTime");
        } else {
            String launch = getIntent().getStringExtra(KEY_LAUNCH);
            if (!TextUtils.isEmpty(launch)) {
                if (HOME.equals(launch)) {
                    mCurrentTab = TAB_HOME;
                } else if (MALL.equals(launch)) {
                    mCurrentTab = TAB_MALL;
                } else if (ME.equals(launch)) {
                    mCurrentTab = TAB_ME;
                } else {
                    mCurrentTab = TAB_HOME;
                }
            } else {
                mCurrentTab = TAB_HOME;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt("currentTab", mCurrentTab);
            outState.putLong("lastExitTime", mLastExitTime);
        }
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        EventBusUtil.getInstance().getMessageEventBus().register(this);

        boolean isBind = getIntent().getBooleanExtra("isBind", true);
        if (!isBind) {
            FindPasswordActivity.launchToBindPhoneNum(getActivity());
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isDestroyedActivity()) {
                    return;
                }
                initOther();
            }
        }, 6 * 1000);
    }

    @Override
    protected void onSafeResume() {
        super.onSafeResume();
        checkMallVisibility();
        reloadUnReadMessageCount();
    }

    private void checkMallVisibility() {
        if (LanguageUtil.isCNWithCountry()) {
            mMallBtn.setVisibility(View.VISIBLE);
        } else {
            mMallBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSafePostResume() {
        super.onSafePostResume();
        List<Fragment> fragmentList = new ArrayList<Fragment>();
        mHomeFragment = HomeFragment.newInstance();
        fragmentList.add(mHomeFragment);
        mMallFragment = PublicWebViewFragment.newInstance("https://mall.example/shop/index.html", PetStringUtil.getString(R.string.index_mall), false);
        fragmentList.add(mMallFragment);
        mMeFragment = MeFragment.newInstance();
        fragmentList.add(mMeFragment);

        TabFragmentAdapter viewPagerAdapter = new TabFragmentAdapter(getSupportFragmentManager());
        viewPagerAdapter.setData(fragmentList);
        mFragmentSwitcher.setAdapter(viewPagerAdapter);
        // The new pager shows its first page, whatever tab onSafeCreate chose.
        mCurrentTab = TAB_NONE;

        String launch = getIntent().getStringExtra(KEY_LAUNCH);
        if (!TextUtils.isEmpty(launch)) {
            if (HOME.equals(launch)) {
                onClickHome();
            } else if (MALL.equals(launch)) {
                onClickMall();
            } else if (ME.equals(launch)) {
                onClickMe();
            } else {
                onClickHome();
            }
        } else {
            onClickHome();
        }
    }

    private void initView() {
        mHomeBtn = (TextView) findViewById(R.id.homePage);
        mMallBtn = (TextView) findViewById(R.id.mall);
        mMeBtn = (TextView) findViewById(R.id.me);

        mFragmentSwitcher = (FixedViewPager) findViewById(R.id.main_switcher);
        mFragmentSwitcher.setOffscreenPageLimit(3);
        mFragmentSwitcher.setCanScroll(false);

        mHomeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onSafeClick(View view) {
                onClickHome();
            }
        });

        mMallBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onSafeClick(View view) {
                onClickMall();
            }
        });

        mMeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onSafeClick(View view) {
                onClickMe();
            }
        });
    }

    private void initOther() {
        if (!checkEmulator()) {
            checkVersion();
        }
    }

    private boolean checkEmulator() {
        //虚拟机检测未启用，始终返回false。
        return false;
    }

    private void checkVersion() {
        BusinessControllers.getInstance().checkVersion(getLoginAccount(), new Listener<CheckVersionBean>() {

            @Override
            public void onNext(Controller controller, final CheckVersionBean checkVersionBean) {
                if (checkVersionBean.flag == 2) {//非强制更新
                    if (!BusinessPreferencesStore.isCheckedVersion(getLoginAccount())) {
                        //弹窗
                        new DraviDorDialogBuilder(getActivity())
                                .title(checkVersionBean.title)
                                .content(checkVersionBean.content)
                                .positiveText(PetStringUtil.getString(R.string.pet_text_777))
                                .negativeText(PetStringUtil.getString(R.string.pet_text_783))
                                .callback(new MaterialDialog.ButtonCallback() {

                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        downloadAPK(checkVersionBean.url, checkVersionBean.openType);
                                    }

                                }).show();
                    }
                } else if (checkVersionBean.flag == 3) {//强制更新，finish
                    new DraviDorDialogBuilder(getActivity())
                            .title(checkVersionBean.title)
                            .content(checkVersionBean.content)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {

                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    downloadAPK(checkVersionBean.url, checkVersionBean.openType);
                                    finish();
                                }
                            }).positiveText(PetStringUtil.getString(R.string.pet_text_777))
                            .show();
                }
            }

            @Override
            public void onError(Controller controller, ClientException clientException) {

            }

            @Override
            public void onComplete(Controller controller) {

            }
        });
    }

    private void downloadAPK(String downloadUrl, int type) {
        if (type == 0 || type == 1) {
            SystemDownloadManager.downloadUpdateApkFile(getApplicationContext(), downloadUrl);
        } else if (type == 2) {
            PublicWebViewActivity.launch(getActivity(), downloadUrl, "");
        } else if (type == 3) {
            Intent intent = IntentUtils.openLink(downloadUrl);
            if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                startActivity(intent);
            } else {
                //如果找不到系统提供的打开url的程序，弹Toast提示
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_714));
            }
        }
    }

    private void showRadioButton(TextView button) {
        mHomeBtn.setSelected(false);
        mMallBtn.setSelected(false);
        mMeBtn.setSelected(false);
        switch (button.getId()) {
            case R.id.homePage:
                mHomeBtn.setSelected(true);
                break;
            case R.id.mall:
                mMallBtn.setSelected(true);
                break;
            case R.id.me:
                mMeBtn.setSelected(true);
                break;
            default:
                break;
        }
    }

    private void onClickHome() {
        showRadioButton(mHomeBtn);
        showHomeFragment();

        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10002004));
    }

    private void onClickMall() {
        showRadioButton(mMallBtn);
        showMallFragment();

        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10005051));
    }

    private void onClickMe() {
        showRadioButton(mMeBtn);
        showMeFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String launch = intent.getStringExtra(KEY_LAUNCH);
        if (!TextUtils.isEmpty(launch)) {
            if (HOME.equals(launch)) {
                onClickHome();
            } else if (MALL.equals(launch)) {
                onClickMall();
            } else if (ME.equals(launch)) {
                onClickMe();
            }
            ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
        }
    }

    private void showHomeFragment() {
        if (mCurrentTab != TAB_HOME) {
            mCurrentTab = TAB_HOME;
            mFragmentSwitcher.setCurrentItem(0, false);
        }
    }

    private void showMallFragment() {
        if (mCurrentTab != TAB_MALL) {
            mCurrentTab = TAB_MALL;
            mFragmentSwitcher.setCurrentItem(1, false);
        }
    }

    private void showMeFragment() {
        if (mCurrentTab != TAB_ME) {
            mCurrentTab = TAB_ME;
            mFragmentSwitcher.setCurrentItem(2, false);
        }
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        if (mCurrentTab == TAB_MALL) {
            if (mMallFragment != null && mMallFragment.canGoBack()) {
                mMallFragment.onBackPressed();
            } else {
                exitApp();
            }
        } else {
            exitApp();
        }
    }

    private void exitApp() {
        if ((System.currentTimeMillis() - mLastExitTime) > 1000) {
            Toast.makeText(getContext(), PetStringUtil.getString(R.string.pet_text_243), Toast.LENGTH_SHORT).show();
            mLastExitTime = System.currentTimeMillis();
        } else {
            //退出前commit偏好存储，不然退出后可能还没积攒的存储数据还没提交存储到本地就结束进程了，数据就会丢失。
            AccountManager.getInstance().getLoginAccount().getPreferencesStoreManager().commmitToDisk();

            FileDownloader.getImpl().unBindServiceIfIdle();

            ActivitiesHelper.getInstance().closeAll();
            systemGC();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiveMessageEvent event) {
        if (!isDestroyedActivity()) {
            reloadUnReadMessageCount();
        }
    }

    private void setUnReadMessageCount(int count) {
        mUnReadMessageCount = count;

        BadgeUtils.setCountPosition(mMeBtn, mUnReadMessageCount, ScreenUtils.dp2px(getContext(), 2), 0, 2);

        if (mMeFragment != null) {
            mMeFragment.refreshUnReadMessageCount();
        }
    }

    public int getUnReadMessageCount() {
        return mUnReadMessageCount;
    }

    public void reloadUnReadMessageCount() {
        MessagingController.getInstance().getUnReadedCount(getLoginAccount(), new Listener<Long>() {

            @Override
            public void onNext(Controller controller, Long result) {
                setUnReadMessageCount(null == result ? 0 : result.intValue());
            }
        });
    }

    public class TabFragmentAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> mFragments;

        public TabFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setData(List<Fragment> data) {
            if (data == null) {
                mFragments = new ArrayList<Fragment>();
            } else {
                mFragments = new ArrayList<Fragment>(data);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return null == mFragments ? 0 : mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }
}
