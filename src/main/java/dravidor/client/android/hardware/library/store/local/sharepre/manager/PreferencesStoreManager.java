/*
 * Wraps LocalPreferencesHelper with typed get, save and clear calls bound to one account, building
 * a fresh helper for each call from a file name and a key. Methods with ByAccount in their name
 * append this account's uuid to the file name, the others use the name as given, and the
 * ToCommonDB forms fix the name to "common". Objects are saved as JSON through GsonUtils and
 * parsed back into the requested class. Every public method is synchronized on this manager, so
 * calls through one manager run one at a time, while managers of different accounts do not block
 * each other.
 */
package dravidor.client.android.hardware.library.store.local.sharepre.manager;

import callara.client.android.support.GsonUtils;
import callara.client.android.utils.LocalPreferencesHelper;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;

public class PreferencesStoreManager {

    /**
     * The account whose uuid suffixes every ByAccount file name; it is read on each such call, so
     * it must be non-null before any of them run.
     */
    private Account mAccount;

    public PreferencesStoreManager(Account account) {
        mAccount = account;
    }

    public synchronized <T> T getCacheByAccount(Class<T> clazz, String dbname, String key) {
        // The file is dbname followed by the uuid: with dbname "hardware" and uuid "u1", the JSON
        // is read from the file "hardwareu1" and parsed into clazz.
        return GsonUtils.getInstance().parseIfNull(clazz, new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid()).getString(key));
    }

    public synchronized long getLongCacheByAccount(String dbname, String key) {
        // No default is passed, so a missing key yields whatever
        // LocalPreferencesHelper.getLong(key) returns; the three-argument overload lets the caller
        // choose the fallback.
        return new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid()).getLong(key);
    }

    public synchronized long getLongCacheByAccount(String dbname, String key, long defaultValue) {
        // The caller's defaultValue is handed to the helper as the fallback, as in the int, String
        // and boolean overloads below.
        return new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid()).getLong(key, defaultValue);
    }

    public synchronized int getIntCacheByAccount(String dbname, String key) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid()).getInt(key);
    }

    public synchronized int getIntCacheByAccount(String dbname, String key, int defaultValue) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid()).getInt(key, defaultValue);
    }

    public synchronized float getFloatCacheByAccount(String dbname, String key) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid()).getFloat(key);
    }

    /**
     * Returns the raw stored string with no JSON parsing, unlike getCacheByAccount.
     */
    public synchronized String getStringCacheByAccount(String dbname, String key) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid()).getString(key);
    }

    public synchronized String getStringCacheByAccount(String dbname, String key, String defaultValue) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid()).getString(key, defaultValue);
    }

    public synchronized boolean getBooleanCacheByAccount(String dbname, String key) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid()).getBoolean(key);
    }

    public synchronized boolean getBooleanCacheByAccount(String dbname, String key, boolean defaultValue) {
        // LiuliuPreferencesStore uses this form to get false for a pet-switch flag that was never
        // saved.
        return new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid()).getBoolean(key, defaultValue);
    }

    public synchronized <T> T getCacheToCommonDBByAccount(Class<T> clazz, String key) {
        // Reads from "common" plus the uuid, the same file SystemPreferencesStore uses for the
        // socket reconnect count and the share flag.
        return getCacheByAccount(clazz, "common", key);
    }

    public synchronized long getLongCacheToCommonDBByAccount(String key) {
        return getLongCacheByAccount("common", key);
    }

    public synchronized int getIntCacheToCommonDBByAccount(String key) {
        return getIntCacheByAccount("common", key);
    }

    public synchronized float getFloatCacheToCommonDBByAccount(String key) {
        return getFloatCacheByAccount("common", key);
    }

    public synchronized String getStringCacheToCommonDBByAccount(String key) {
        return getStringCacheByAccount("common", key);
    }

    public synchronized boolean getBooleanCacheToCommonDBByAccount(String key) {
        return getBooleanCacheByAccount("common", key);
    }

    public synchronized <T> T getCache(Class<T> clazz, String dbname, String key) {
        // Same lookup as getCacheByAccount, but in the file named exactly dbname, so the value is
        // shared by every account on the device.
        return GsonUtils.getInstance().parseIfNull(clazz, new LocalPreferencesHelper(BaseApplication.app, dbname).getString(key));
    }

    public synchronized long getLongCache(String dbname, String key) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname).getLong(key);
    }

    public synchronized int getIntCache(String dbname, String key) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname).getInt(key);
    }

    public synchronized float getFloatCache(String dbname, String key) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname).getFloat(key);
    }

    public synchronized String getStringCache(String dbname, String key) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname).getString(key);
    }

    public synchronized boolean getBooleanCache(String dbname, String key) {
        return new LocalPreferencesHelper(BaseApplication.app, dbname).getBoolean(key);
    }

    public synchronized <T> T getCacheToCommonDB(Class<T> clazz, String key) {
        // Reads from the device-wide "common" file, which SystemPreferencesStore also uses for
        // values such as the installation id.
        return getCache(clazz, "common", key);
    }

    public synchronized long getLongCacheToCommonDB(String key) {
        return getLongCache("common", key);
    }

    public synchronized int getIntCacheToCommonDB(String key) {
        return getIntCache("common", key);
    }

    public synchronized float getFloatCacheToCommonDB(String key) {
        return getFloatCache("common", key);
    }

    public synchronized String getStringCacheToCommonDB(String key) {
        return getStringCache("common", key);
    }

    public synchronized boolean getBooleanCacheToCommonDB(String key) {
        return getBooleanCache("common", key);
    }

    public synchronized <T> void saveCacheByAccount(T result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid());
        // The object is turned into a JSON string through parseIfNull before storing, so
        // getCacheByAccount with the matching class can rebuild it.
        preferencesHelper.saveOrUpdate(key, GsonUtils.getInstance().parseIfNull(result));
    }

    public synchronized void saveLongCacheByAccount(long result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid());
        // Each save writes through a new helper and does not call commmitToDisk; that is left to
        // the separate commmitToDisk method.
        preferencesHelper.saveOrUpdate(key, result);
    }

    public synchronized void saveIntCacheByAccount(int result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid());
        preferencesHelper.saveOrUpdate(key, result);
    }

    public synchronized void saveFloatCacheByAccount(float result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid());
        preferencesHelper.saveOrUpdate(key, result);
    }

    public synchronized void saveBooleanCacheByAccount(boolean result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid());
        preferencesHelper.saveOrUpdate(key, result);
    }

    public synchronized void saveStringCacheByAccount(String result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid());
        // Strings are stored as given, not as JSON, so they are read back with
        // getStringCacheByAccount rather than getCacheByAccount.
        preferencesHelper.saveOrUpdate(key, result);
    }

    public synchronized <T> void saveCacheByAccountToCommonDB(T result, String key) {
        // Calling another synchronized method on the same instance does not deadlock, because Java
        // monitors are reentrant.
        saveCacheByAccount(result, "common", key);
    }

    public synchronized void saveLongCacheByAccountToCommonDB(long result, String key) {
        saveLongCacheByAccount(result, "common", key);
    }

    public synchronized void saveIntCacheByAccountToCommonDB(int result, String key) {
        saveIntCacheByAccount(result, "common", key);
    }

    public synchronized void saveFloatCacheByAccountToCommonDB(float result, String key) {
        saveFloatCacheByAccount(result, "common", key);
    }

    public synchronized void saveBooleanCacheByAccountToCommonDB(boolean result, String key) {
        saveBooleanCacheByAccount(result, "common", key);
    }

    public synchronized void saveStringCacheByAccountToCommonDB(String result, String key) {
        saveStringCacheByAccount(result, "common", key);
    }

    public synchronized <T> void saveCache(T result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname);
        preferencesHelper.saveOrUpdate(key, GsonUtils.getInstance().parseIfNull(result));
    }

    public synchronized void saveLongCache(long result, String dbname, String key) {
        // Writes to the file named exactly dbname; PayPreferencesStore stores its expiry time this
        // way, so that value is not kept per account.
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname);
        preferencesHelper.saveOrUpdate(key, result);
    }

    public synchronized void saveIntCache(int result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname);
        preferencesHelper.saveOrUpdate(key, result);
    }

    public synchronized void saveFloatCache(float result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname);
        preferencesHelper.saveOrUpdate(key, result);
    }

    public synchronized void saveBooleanCache(boolean result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname);
        preferencesHelper.saveOrUpdate(key, result);
    }

    public synchronized void saveStringCache(String result, String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname);
        preferencesHelper.saveOrUpdate(key, result);
    }

    public synchronized <T> void saveCacheToCommonDB(T result, String key) {
        saveCache(result, "common", key);
    }

    public synchronized void saveLongCacheToCommonDB(long result, String key) {
        saveLongCache(result, "common", key);
    }

    public synchronized void saveIntCacheToCommonDB(int result, String key) {
        saveIntCache(result, "common", key);
    }

    public synchronized void saveFloatCacheToCommonDB(float result, String key) {
        saveFloatCache(result, "common", key);
    }

    public synchronized void saveBooleanCacheToCommonDB(boolean result, String key) {
        saveBooleanCache(result, "common", key);
    }

    public synchronized void saveStringCacheToCommonDB(String result, String key) {
        saveStringCache(result, "common", key);
    }

    public synchronized <T> void clearCacheByAccount(String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid());
        // Removes one key from this account's copy of dbname; the other keys in that file stay.
        preferencesHelper.del(key);
    }

    public synchronized <T> void clearCacheByAccountToCommonDB(String key) {
        clearCacheByAccount("common", key);
    }

    public synchronized <T> void clearCache(String dbname, String key) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname);
        // Device-wide counterpart of clearCacheByAccount: deleting a key here removes it for every
        // account.
        preferencesHelper.del(key);
    }

    public synchronized <T> void clearCacheToCommonDB(String key) {
        clearCache("common", key);
    }

    public synchronized <T> void clearCacheByAccount(String dbname) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname + mAccount.getUuid());
        // Empties the whole per-account file, so everything saved under dbname for this account is
        // removed. With dbname "hardware" that includes the entries LiuliuPreferencesStore writes.
        preferencesHelper.clear();
    }

    public synchronized <T> void clearCacheByAccountToCommonDB() {
        clearCacheByAccount("common");
    }

    public synchronized <T> void clearCache(String dbname) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, dbname);
        // Empties the device-wide file named dbname for all accounts at once; clearCacheToCommonDB
        // does this to "common", which holds SystemPreferencesStore's installation id and
        // statistics id.
        preferencesHelper.clear();
    }

    public synchronized <T> void clearCacheToCommonDB() {
        clearCache("common");
    }

    /**
     * Commits five device-wide files and then the same five names with this account's uuid
     * appended; files under other names, such as "hardware", "Pay" or "statistics", are not
     * committed here.
     */
    public synchronized void commmitToDisk() {

        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "common");
        // Each commit builds a new helper for the named file, just as the getters and setters do.
        preferencesHelper.commmitToDisk();

        preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "host");
        preferencesHelper.commmitToDisk();

        preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LastLoginAccount");
        preferencesHelper.commmitToDisk();

        preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LoginAccount");
        preferencesHelper.commmitToDisk();

        preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LastClientLocation");
        preferencesHelper.commmitToDisk();


        //account
        preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "common" + mAccount.getUuid());
        // The per-account names mirror the device-wide ones above, so "common" plus the uuid is
        // the file written by the ByAccount methods with dbname "common".
        preferencesHelper.commmitToDisk();

        preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "host" + mAccount.getUuid());
        preferencesHelper.commmitToDisk();

        preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LastLoginAccount" + mAccount.getUuid());
        preferencesHelper.commmitToDisk();

        preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LoginAccount" + mAccount.getUuid());
        preferencesHelper.commmitToDisk();

        preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LastClientLocation" + mAccount.getUuid());
        preferencesHelper.commmitToDisk();
    }

}
