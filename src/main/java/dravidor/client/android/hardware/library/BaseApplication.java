/*
 * Sets up the process-wide instance and, in the main process only, logging, the business host, and
 * the image and download libraries, then calls a subclass hook. Login and logout change static
 * session state: the auth flag, the last session time and the business host, while the server
 * clock offset is set separately and read through getServerTime. refreshBizHost keeps HOST_BIZ in
 * step with the "biz" host stored for the login account and clears HttpProtocolFactory's caches
 * when it changes. Channel settings and the video cache proxy are created on first use, and
 * started activities are counted to tell foreground from background.
 */
package dravidor.client.android.hardware.library;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import callara.client.android.exception.ClientException;
import callara.client.android.support.GsonUtils;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.LocalPreferencesHelper;
import callara.client.android.videocache.HttpProxyCacheServer;

import java.io.InputStream;
import java.util.Scanner;
import java.util.UUID;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.ChannelInfoBean;
import dravidor.client.android.hardware.library.http.HttpProtocolFactory;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.library.utils.FileLogUtils;

/**
 * Application base: the process-wide instance, the business host and server clock taken from the
 * last login, the session flags, and the start-up of the image and download libraries in the
 * main process.
 */
public abstract class BaseApplication extends Application {

    /**
     * Assigned at the start of onCreate, so it is still null in code that runs before that, such
     * as a ContentProvider's onCreate.
     */
    public static BaseApplication app;

    /**
     * Base URL of the business server, from the "biz" host of the last login; empty until then.
     */
    public static String HOST_BIZ = "";

    /**
     * The maker's MiPush app id and key are not in the tree; the MiPush stand-in does not check them.
     */
    private static final String MIPUSH_APP_ID = "";
    private static final String MIPUSH_APP_KEY = "";

    /**
     * Server time minus local time in milliseconds; these three fields are volatile so a write on
     * one thread is seen by readers on others.
     */
    private static volatile long sServerTimeDifference;
    private static volatile long sLastLoginSessionTime;
    private static volatile boolean sAuthSuccess;

    private int mStartedActivityCount;
    private ChannelInfoBean mChannelInfoBean;
    private HttpProxyCacheServer mVideoCacheProxy;

    /**
     * Current time on the server clock, in milliseconds.
     */
    public static long getServerTime() {
        // E.g. a server 5000 ms ahead gives a difference of 5000, so a local time t reads as t +
        // 5000; a local clock change after that shifts the result too.
        return System.currentTimeMillis() + sServerTimeDifference;
    }

    /**
     * Takes the server time of a login response; 0 or less keeps the local clock.
     */
    public static void setServerTimeDifference(long sysTime) {
        // Measured at call time, so any delay since the server stamped sysTime ends up in the
        // difference.
        sServerTimeDifference = sysTime > 0 ? sysTime - System.currentTimeMillis() : 0;
    }

    public static long getLastLoginSessionTime() {
        return sLastLoginSessionTime;
    }

    public static void setLastLoginSessionTime(long time) {
        sLastLoginSessionTime = time;
    }

    /**
     * True once the login account's session has been confirmed by a login in this process.
     */
    public static boolean isGetAuthSuccess() {
        return sAuthSuccess;
    }

    public static void setAuthSuccess(boolean success) {
        sAuthSuccess = success;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        registerActivityLifecycleCallbacks(new ActivityCounter());
        // Other processes of the app also create this Application; they set only the instance and
        // the activity counter.
        if (TextUtils.equals(AndroidUtils.getCurProcessName(this), getPackageName())) {
            FileLogUtils.init(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, getPackageName());
            // Runs before the HTTP libraries are used, restoring HOST_BIZ from the account kept by
            // an earlier login.
            refreshBizHost(AccountManager.getInstance().getLoginAccount());
            Fresco.initialize(this);
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
            FileDownloader.setup(this);
            onPostCreateMainProcess();
        }
    }

    /**
     * Runs once at the end of onCreate, in the main process only.
     */
    protected void onPostCreateMainProcess() {
    }

    /**
     * Called after a login (relogin false) or a session renewal (relogin true) succeeded: the
     * session counts as authorised, requests go to the business host of that login, and push is
     * registered (MiPush on Xiaomi phones, XG elsewhere); the push receivers then upload the token
     * for this login.
     */
    public void login(boolean relogin) {
        setAuthSuccess(true);
        // Refreshed here as well, since the new login may have stored a different biz host from
        // the one loaded at start-up.
        refreshBizHost(AccountManager.getInstance().getLoginAccount());
        if (DeviceUtils.isXiaomiBrand()) {
            MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
        } else {
            XGPushManager.registerPush(this);
        }
    }

    /**
     * Drops the login account, so the app is back to a visitor. The reason may be null.
     */
    public void logout(ClientException error) {
        setAuthSuccess(false);
        setLastLoginSessionTime(0);
        // HOST_BIZ and the server time difference keep their values after logout.
        AccountManager.getInstance().clearLoginAccount();
    }

    private void refreshBizHost(Account account) {
        // The per-account preference file "host" plus the uuid holds the biz host; a visitor
        // account skips the lookup and yields an empty host.
        String host = account.isVistor() ? "" : new LocalPreferencesHelper(this, "host" + account.getUuid()).getString("biz");
        if (!TextUtils.isEmpty(host) && !host.contains("://")) {
            host = "http://" + host;
        }
        // An empty host never replaces HOST_BIZ, so a visitor keeps the previous host; a real
        // change clears the factory's host and protocol caches so later requests use the new base.
        if (!TextUtils.equals(host, HOST_BIZ) && !TextUtils.isEmpty(host)) {
            HOST_BIZ = host;
            HttpProtocolFactory.getInstance().refreshHostCache();
            HttpProtocolFactory.getInstance().clearHttpProtocolCache();
        }
    }

    /**
     * Random id of this installation, made on first use and kept in preferences.
     */
    public String getInstallationId() {
        String id = SystemPreferencesStore.getInstance().getInstallationId(this);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            SystemPreferencesStore.getInstance().saveInstallationId(this, id);
        }
        return id;
    }

    /**
     * Id given by the statistics server, 0 until the first statistics login.
     */
    public long getStatisticsId() {
        return SystemPreferencesStore.getInstance().getStatisticsId(this);
    }

    /**
     * Channel settings from assets/channel.json; all defaults (channel 0) without that file.
     */
    public synchronized ChannelInfoBean getPackageChannel() {
        if (mChannelInfoBean == null) {
            // The "\A" delimiter makes next() return the whole file as one token; an empty file
            // makes next() throw, which the catch treats like a missing file.
            try (InputStream in = getAssets().open("channel.json"); Scanner scanner = new Scanner(in, "UTF-8")) {
                mChannelInfoBean = GsonUtils.getInstance().parseIfNull(ChannelInfoBean.class, scanner.useDelimiter("\\A").next());
            } catch (Exception e) {
                // no channel file
            }
            // Covers both a failed read and a null parse result; the bean is then cached, so the
            // asset is read at most once per process.
            if (mChannelInfoBean == null) {
                mChannelInfoBean = new ChannelInfoBean();
            }
        }
        return mChannelInfoBean;
    }

    public synchronized HttpProxyCacheServer getVideoCacheProxy() {
        if (mVideoCacheProxy == null) {
            // One proxy per process, so every player shares one server port and one cache
            // directory.
            mVideoCacheProxy = new HttpProxyCacheServer(this);
        }
        return mVideoCacheProxy;
    }

    /**
     * True when no activity of this process is started.
     */
    public boolean isBackground() {
        // Starts minus stops across all activities; in a switch the next activity starts before
        // the previous one stops, so the count stays above zero.
        return mStartedActivityCount <= 0;
    }

    private class ActivityCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStartedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedActivityCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
