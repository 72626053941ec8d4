/*
 * Reads and writes device-wide and per-account settings through LocalPreferencesHelper, picking a
 * preferences file for each value. Device-wide values go to "common", per-account ones to "common"
 * or "host" plus an account uuid, and the statistics list to its own "statistics" file. Callers
 * reach it through getInstance(), a lazily built singleton that holds no state of its own; the
 * only cached value is the static keyboard height, shared by all callers. Objects are turned into
 * JSON strings with GsonUtils before storage and parsed back on read.
 */
package dravidor.client.android.hardware.library.store.local.sharepre;

import android.content.Context;
import android.text.TextUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.support.GsonUtils;
import callara.client.android.utils.LocalPreferencesHelper;
import callara.client.android.utils.ScreenUtils;

import java.util.Calendar;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.ConfigureBean;
import dravidor.client.android.hardware.library.bean.StatisticsListBean;

public class SystemPreferencesStore {

    public static final String INSTALLATION_ID = "installationId";

    public static final String STATISTICS_ID = "statisticsId";

    public static final String LAST_SERVER_TYPE = "lastServerType";

    /**
     * In-memory copy of the soft keyboard height; zero or below means not loaded yet, which makes
     * getSoftKeyBoardHeight read the file.
     */
    private static int sKeyboardHeight;

    private SystemPreferencesStore() {

    }

    /**
     * The holder class is loaded only when getInstance first touches it, so the instance is
     * created on first use without explicit locking.
     */
    private static class SingletonHolder {
        public static final SystemPreferencesStore INSTANCE = new SystemPreferencesStore();
    }

    public static SystemPreferencesStore getInstance() {
        return SystemPreferencesStore.SingletonHolder.INSTANCE;
    }

    public long getSocketReConnectCount(Account account, Context context) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "common" + account.getUuid());
        // The key holds the current year and day of year, so each calendar day starts a fresh
        // counter. On the 45th day of a year the key ends in "_" plus the year plus "_45", and
        // keys from earlier days stay in the file.
        return preferencesHelper.getLong("SocketReConnectCount_" + String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) + "_" + String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
    }

    public void saveSocketReConnectCount(Account account, Context context, long count) {
        if(context != null){
            LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "common" + account.getUuid());
            preferencesHelper.saveOrUpdate("SocketReConnectCount_" + String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) + "_" + String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)), count);
            // The counter is committed right after writing; the other save methods in this class
            // do not call commmitToDisk.
            preferencesHelper.commmitToDisk();
        }
    }

    public String getInstallationId(Context context) {
        // A null context yields an empty string without any lookup.
        return context == null ? "" : new LocalPreferencesHelper(context, "common").getString(INSTALLATION_ID);
    }

    public void saveInstallationId(Context context, String id) {
        if (context != null && !TextUtils.isEmpty(id)) {
            new LocalPreferencesHelper(context, "common").saveOrUpdate(INSTALLATION_ID, id);
        }
    }

    public long getStatisticsId(Context context) {
        // Negative stored values are clamped to 0, so callers see 0 or a positive id.
        return context != null ? Math.max(0, new LocalPreferencesHelper(context, "common").getLong(STATISTICS_ID)) : 0;
    }

    public void saveStatisticsId(Context context, long id) {
        // Zero is never written, so saving 0 leaves any earlier id in place.
        if (context != null && id != 0) {
            new LocalPreferencesHelper(context, "common").saveOrUpdate(STATISTICS_ID, id);
        }
    }

    public int getLastServerType(Context context) throws ClientException {
        // A null context and any failure while reading are both reported as a ClientException; a
        // negative stored type is returned as 0.
        try {
            if (context == null)
                throw new ClientException();
            return Math.max(0,
                    new LocalPreferencesHelper(context, "common").getInt(LAST_SERVER_TYPE));
        } catch (Exception e) {
            throw new ClientException();
        }
    }

    public void saveLastServerType(Context context, int type) {
        if (context != null) {
            new LocalPreferencesHelper(context, "common").saveOrUpdate(LAST_SERVER_TYPE, type);
        }
    }

    public String[] getHostCache(Context context, Account account) {
        if (context == null)
            return new String[]{""};
        else {
            LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "host" + account.getUuid());
            // Only the "session" entry is read back, wrapped in a one-element array; a null
            // context gives an array holding one empty string.
            return new String[]{preferencesHelper.getString("session")};
        }
    }

    public void saveHostCache(Context context, Account account, String type, String host) {
        if (context != null && type != null && host != null) {
            LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "host" + account.getUuid());
            // The type becomes the key, so only a host saved with type "session" is returned by
            // getHostCache and getSessionHostCache.
            preferencesHelper.saveOrUpdate(type, host);
        }
    }

    public String getSessionHostCache(Context context, Account account) {
        if (context == null)
            return "";
        else {
            LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "host" + account.getUuid());
            return preferencesHelper.getString("session");
        }
    }

    public void saveSoftKeyBoardHeight(Context context, int height) {
        // The static field is set first, so later reads in this process skip the file.
        sKeyboardHeight = height;
        new LocalPreferencesHelper(context, "common").saveOrUpdate("SoftKeyBoardHeight", height);
    }

    public int getSoftKeyBoardHeight(Context context) {
        if (sKeyboardHeight > 0)
            return sKeyboardHeight;
        else {
            LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "common");
            // When nothing is stored, the default is half the screen height, for example 960 on a
            // 1920-pixel screen. That default is kept in the static field but never written to the
            // file.
            sKeyboardHeight = preferencesHelper.getInt("SoftKeyBoardHeight", ScreenUtils.getScreenHeight(context) / 2);
            return sKeyboardHeight;
        }
    }

    public boolean isShowWechatShareOnPublic(Context context) {
        // The account is the one logged in at the time of the call, not a parameter, so this flag
        // follows whoever is logged in.
        Account account = AccountManager.getInstance().getLoginAccount();
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "common" + account.getUuid());
        return preferencesHelper.getBoolean("public_share_wechat");
    }

    public void saveShowWechatShareOnPublic(Context context, boolean isShow) {
        Account account = AccountManager.getInstance().getLoginAccount();
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "common" + account.getUuid());
        preferencesHelper.saveOrUpdate("public_share_wechat", isShow);
    }

    public void saveDownloadApkId(Context context, long id) {
        new LocalPreferencesHelper(context, "common").saveOrUpdate("DownloadApkId", id);
    }

    public long getDownloadApkId(Context context) {
        return new LocalPreferencesHelper(context, "common").getLong("DownloadApkId");
    }

    public void setLauncherShortcut(Context context) {
        new LocalPreferencesHelper(context, "common").saveOrUpdate("setLauncherShortcut", true);
    }

    public boolean isSetLauncherShortcut(Context context) {
        return new LocalPreferencesHelper(context, "common").getBoolean("setLauncherShortcut");
    }

    public void saveStatistics(Context context, StatisticsListBean statisticsListBean) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "statistics");
        localPreferencesHelper.saveOrUpdate("common", GsonUtils.getInstance().parse(statisticsListBean));
    }

    public void clearStatistics(Context context) {
        // Overwrites the entry with an empty string instead of deleting it.
        new LocalPreferencesHelper(context, "statistics").saveOrUpdate("common", "");
    }

    public StatisticsListBean getStatistics(Context context) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "statistics");
        // The list lives in the separate "statistics" file under the key "common".
        return GsonUtils.getInstance().parseIfNull(StatisticsListBean.class, localPreferencesHelper.getString("common"));
    }

    public void saveDownloadFontFileId(Context context, long id) {
        new LocalPreferencesHelper(context, "common").saveOrUpdate("DownloadFontFileId", id);
    }

    public long getDownloadFontFileId(Context context) {
        return new LocalPreferencesHelper(context, "common").getLong("DownloadFontFileId");
    }

    public void saveLaunchAd(Context context, ConfigureBean configureBean) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "common");
        localPreferencesHelper.saveOrUpdate("LaunchAd", GsonUtils.getInstance().parse(configureBean));
    }

    public ConfigureBean getLaunchAd(Context context) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "common");
        return GsonUtils.getInstance().parseIfNull(ConfigureBean.class, localPreferencesHelper.getString("LaunchAd"));
    }
}
