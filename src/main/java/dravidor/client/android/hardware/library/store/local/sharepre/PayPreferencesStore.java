/*
 * Saves and reads a pay access token and its expiry time through the account's
 * PreferencesStoreManager, both in files whose names start with "Pay".
 */
package dravidor.client.android.hardware.library.store.local.sharepre;

import dravidor.client.android.hardware.library.account.Account;

/**
 * 支付相关的SharePreferences存储
 */
public class PayPreferencesStore {

    private PayPreferencesStore() {
    }

    /**
     * Stored in the account's own "Pay" file, so each account on the device keeps its own token.
     */
    public static void saveAccessToken(Account account, String accessToken) {
        account.getPreferencesStoreManager().saveStringCacheByAccount(accessToken, "Pay", "accessToken");
    }

    public static String getAccessToken(Account account) {
        return account.getPreferencesStoreManager().getStringCacheByAccount("Pay", "accessToken");
    }

    public static void saveExpiredTime(Account account, long expiredTime) {
        // Unlike the token, the expiry goes to the plain "Pay" file with no uuid suffix, so every
        // account on the device reads and overwrites one shared value.
        account.getPreferencesStoreManager().saveLongCache(expiredTime, "Pay", "expiredTime");
    }

    public static long getExpiredTime(Account account) {
        return account.getPreferencesStoreManager().getLongCache("Pay", "expiredTime");
    }

}
