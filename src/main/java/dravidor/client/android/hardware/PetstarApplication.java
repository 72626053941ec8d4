/*
 * Sets up the app process: in attachBaseContext it may block the main process on pre-Lollipop
 * devices until the secondary dex files are prepared, then installs MultiDex. After the main
 * process is created, a background task wires pay results and message/common bus handlers. logout
 * stops hardware work and returns the user to StartActivity, and onTrimMemory briefly starts
 * LowMemoryService when a background main process is trimmed. The dex wait is coordinated through
 * a per-version SharedPreferences entry that needWait reads and installFinish writes.
 */
package dravidor.client.android.hardware;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.StartActivitysUtil;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import dravidor.client.android.hardware.eventhandler.AccountEventHandler;
import dravidor.client.android.hardware.eventhandler.BowlEventHandler;
import dravidor.client.android.hardware.eventhandler.HardwareBeiBeiEventHandler;
import dravidor.client.android.hardware.eventhandler.MessageEventHandler;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.event.pay.PayFailEvent;
import dravidor.client.android.hardware.library.event.pay.PaySuccessEvent;
import dravidor.client.android.hardware.library.message.MessagingApplication;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.service.LowMemoryService;
import dravidor.client.android.hardware.ui.LoadDexActivity;
import dravidor.client.android.hardware.ui.beibei.manager.HardwareManager;
import dravidor.client.android.hardware.ui.login.StartActivity;
import dravidor.client.android.hardware.ui.pay.PayManager;
import dravidor.client.android.hardware.uilibrary.pulltorefresh.DraviDorPullToRefreshHeader;

/**
 * Petstar application <br>
 */
@SuppressWarnings("deprecation")
public class PetstarApplication extends MessagingApplication {


    /**
     * Assigned on the AsyncExecutor thread in registerEventHandler, so it stays null until that
     * task runs; the stop methods at the end of the class check for this.
     */
    private HardwareBeiBeiEventHandler mHardwareBeiBeiEventHandler;
    private AccountEventHandler mAccountEventHandler;
    private BowlEventHandler mBowlEventHandler;

    /**
     * Counts onTrimMemory calls that passed the process, version and background checks, capping
     * how often the low-memory service path can run.
     */
    private int mTrimMemoryCount = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The dex wait runs only in the main process, whose name equals the package name, and only
        // on pre-Lollipop devices with a non-empty digest string; a null or empty result from
        // getDexSHA1 skips the wait.
        if (StringUtils.equals(AndroidUtils.getCurProcessName(this), getPackageName())) {
            String flag = getDexSHA1(base);
            if (!TextUtils.isEmpty(flag) && !AndroidUtils.hasLollipop()) {
                if (needWait(base, flag)) {
                    waitForDexopt(base, flag);
                }
            }
        }
        // MultiDex is installed in every process whose name lacks ":mini", after any dex wait
        // above has ended.
        if(!StringUtils.contains(AndroidUtils.getCurProcessName(this), ":mini")) {
            MultiDex.install(this);
        }
    }

    @Override
    protected void onPostCreateMainProcess() {
        super.onPostCreateMainProcess();
        // Pay wiring, bus registration and bitmap loading run off the main thread, so handler
        // fields can still be null right after startup.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                initPayModule();
                registerEventHandler();
                DraviDorPullToRefreshHeader.loadBitmaps(getApplicationContext());
            }
        });
    }

    private void initPayModule() {
        PayManager.getInstance().setPayManagerCallback(new PayManager.PayManagerCallback() {

            @Override
            public void paySuccess() {
                // Pay outcomes go out on the common bus rather than straight to a screen, so any
                // registered subscriber can react.
                EventBusUtil.getInstance().getCommonEventBus().post(new PaySuccessEvent());
            }

            @Override
            public void payError(int errorCode, String errorDetail) {
                LogUtils.d("pay", "errorCode = " + errorCode + ",errorDetail = " + errorDetail);
                EventBusUtil.getInstance().getCommonEventBus().post(new PayFailEvent(errorCode, errorDetail));
            }
        });
    }

    private void initLanguage() {
        Account account = AccountManager.getInstance().getLoginAccount();
        String lan = LanguageUtil.getCurrentLanguage(account);
        LanguageUtil.swapLanguage(app, lan);
    }

    private void registerEventHandler() {
        // The message handler is held only by the bus registration, not by a field.
        MessageEventHandler mMessageEventHandler = new MessageEventHandler(this);
        mHardwareBeiBeiEventHandler = new HardwareBeiBeiEventHandler(this);
        mAccountEventHandler = new AccountEventHandler(this);
        mBowlEventHandler = new BowlEventHandler(this);

        EventBusUtil.getInstance().getMessageEventBus().register(mMessageEventHandler);
        EventBusUtil.getInstance().getMessageEventBus().register(mBowlEventHandler);
        // The hardware and account handlers are registered on both the message bus and the common
        // bus, so each receives events posted on either one.
        EventBusUtil.getInstance().getMessageEventBus().register(mHardwareBeiBeiEventHandler);
        EventBusUtil.getInstance().getCommonEventBus().register(mHardwareBeiBeiEventHandler);
        EventBusUtil.getInstance().getCommonEventBus().register(mAccountEventHandler);
        // MessageReceiverImpl posts PassiveLogoutEvent and AdminKickEvent on the message bus.
        EventBusUtil.getInstance().getMessageEventBus().register(mAccountEventHandler);
    }

    @Override
    public void login(boolean relogin) {
        super.login(relogin);
    }

    @Override
    public void logout(ClientException error) {
        if (error != null) {
            LogUtils.d("demo", "logout tip:" + error.getDetail());
        }

        // Hardware walking, Bluetooth scanning and location are stopped before the superclass
        // logout runs.
        HardwareManager.getInstance().stopWalk();
        HardwareManager.getInstance().stopScanBluetoothDevice();
        HardwareManager.getInstance().stopLocation();

        super.logout(error);
        Activity topActivivty = ActivitiesHelper.getInstance().getTopActivity();
        // Navigation is skipped when no activity is on top or StartActivity is already showing;
        // otherwise every activity is closed and StartActivity is relaunched.
        if (topActivivty != null && !(topActivivty instanceof StartActivity)) {
            ActivitiesHelper.getInstance().closeAll();
            // Code 4103 takes this branch even with an empty detail and passes both code and
            // detail; for example, code 500 with detail "x" takes the next branch, which passes
            // the detail only, and a null error or code 0 opens a plain StartActivity.
            if (error != null && error.getCode() == 4103) {
                StartActivitysUtil startActivitysUtil = new StartActivitysUtil();
                startActivitysUtil.addIntent(StartActivity.getLaunchIntent(topActivivty, error.getCode(), error.getDetail()));
                startActivitysUtil.start(topActivivty);
            } else if (error != null && error.getCode() != 0 && !TextUtils.isEmpty(error.getDetail())) {
                StartActivitysUtil startActivitysUtil = new StartActivitysUtil();
                startActivitysUtil.addIntent(StartActivity.getLaunchIntent(topActivivty, error.getDetail()));
                startActivitysUtil.start(topActivivty);
            } else {
                StartActivitysUtil startActivitysUtil = new StartActivitysUtil();
                startActivitysUtil.addIntent(StartActivity.getLaunchIntent(topActivivty));
                startActivitysUtil.start(topActivivty);
            }

        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Checks short-circuit, so the counter rises only when the earlier checks pass: it reads
        // 0, 1, 2 and 3 on four calls, which go through, then 4, which stops further runs. The
        // counter rises even when the level is not TRIM_MEMORY_COMPLETE.
        if(getPackageName().equals(AndroidUtils.getCurProcessName(this)) && !AndroidUtils.hasJellyBeanMr2() && isBackground() && mTrimMemoryCount++ <= 3) {
            if(level == TRIM_MEMORY_COMPLETE) {
                Intent intent = new Intent(this, LowMemoryService.class);
                startService(intent);
                // The service is stopped on the main thread 5000 ms after it was started.
                MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(PetstarApplication.this, LowMemoryService.class);
                        stopService(intent);
                    }
                }, 5000);
            }
        }
    }

    ///////////////////// MultiDex优化 /////////////////////////////////
    public static final String LOADDEXTAG = "LoadDex";
    /**
     * Key under which the joined dex digests are stored, in a preferences file named after the
     * app's versionName.
     */
    private static final String KEY_DEX2_SHA1 = "dex2-SHA1-Digest";

    /**
     * Returns true while the stored digest differs from flag; an entry that was never written
     * reads as "" and so also means wait. MODE_MULTI_PROCESS makes each call reload the file, so a
     * value written by another process is seen in the polling loop.
     */
    private boolean needWait(Context context, String flag) {
        LogUtils.d(LOADDEXTAG, "dex-sha1 " + flag);

        String version = AndroidUtils.getPackageInfo(context).versionName;

        SharedPreferences sp = context.getSharedPreferences(
                version, Context.MODE_MULTI_PROCESS);
        String saveValue = sp.getString(KEY_DEX2_SHA1, "");
        return !StringUtils.equals(flag, saveValue);
    }

    /**
     * Builds one string from the SHA1-Digest manifest attributes of classes.dex, classes2.dex,
     * classes3.dex and so on, in that order. Returns "" when none are found and null if the APK or
     * its manifest cannot be read.
     */
    private String getDexSHA1(Context context) {
        JarFile jarFile = null;
        try {
            ApplicationInfo ai = context.getApplicationInfo();
            String source = ai.sourceDir;

            jarFile = new JarFile(source);
            Manifest mf = jarFile.getManifest();
            Map<String, Attributes> map = mf.getEntries();

            StringBuilder classesSHA1 = new StringBuilder();
            // The manifest entry count bounds the probe: with 40 entries it looks up names up to
            // classes39.dex, and missing names are skipped.
            for (int i = 0; i < map.size(); i++) {
                Attributes a = map.get("classes" + (i == 0 ? "" : i) + ".dex");
                if (a != null) {
                    String sha1 = a.getValue("SHA1-Digest");
                    if (sha1 != null) {
                        classesSHA1.append(sha1);
                    }
                }
            }
            return classesSHA1.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Stores the current digest so that needWait returns false for this version, which ends the
     * polling in waitForDexopt.
     */
    public void installFinish(Context context) {
        String version = AndroidUtils.getPackageInfo(context).versionName;

        SharedPreferences sp = context.getSharedPreferences(
                version, Context.MODE_MULTI_PROCESS);
        sp.edit().putString(KEY_DEX2_SHA1, getDexSHA1(context)).commit();
    }

    private void waitForDexopt(Context base, String flag) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(base,LoadDexActivity.class);
        intent.setComponent(componentName);
        // FLAG_ACTIVITY_NEW_TASK is required because the base context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        base.startActivity(intent);
        long startWait = System.currentTimeMillis();
        // The loop checks every 200 ms and gives up after 30 s, about 150 checks, and continues
        // startup even if no matching digest was stored.
        long waitTime = 30 * 1000;
        /**
         * We are forced to wait for the secondary dex optimization on devices < 5.0.
         */
        while (needWait(base, flag)) {
            try {
                long nowWait = System.currentTimeMillis() - startWait;
                LogUtils.d(LOADDEXTAG, "wait ms :" + nowWait);
                if (nowWait >= waitTime) {
                    return;
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                 // An interrupt only logs; the loop keeps going until the digest matches or the
                 // time runs out.
                 e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing until registerEventHandler has created the handler on the background thread.
     */
    public void stopBluetoothFenceBeepManager() {
        if(mHardwareBeiBeiEventHandler != null) {
            mHardwareBeiBeiEventHandler.stopBluetoothFenceBeepManager();
        }
    }

    public void stopGPSFenceBeepManager() {
        if(mHardwareBeiBeiEventHandler != null) {
            mHardwareBeiBeiEventHandler.stopGPSFenceBeepManager();
        }
    }

}
