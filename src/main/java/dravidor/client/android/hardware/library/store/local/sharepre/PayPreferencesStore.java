package dravidor.client.android.hardware.library.store.local.sharepre;

import dravidor.client.android.hardware.library.account.Account;

/**
 * 支付相关的SharePreferences存储
 */
public class PayPreferencesStore {

    /**
     * Static-only holder, never instantiated.
     */
    private PayPreferencesStore() {
    }

    /**
     * Stored in the shared "Pay" file, not per account, so all accounts on the device see the same
     * token.
     */
    public static void saveAccessToken(Account account, String accessToken) {
        account.getPreferencesStoreManager().saveStringCache(accessToken, "Pay", "accessToken");
    }

    public static String getAccessToken(Account account) {
        return account.getPreferencesStoreManager().getStringCache("Pay", "accessToken");
    }

    /**
     * The expiry is stored as a long; callers compare it themselves.
     */
    public static void saveExpiredTime(Account account, long expiredTime) {
        account.getPreferencesStoreManager().saveLongCache(expiredTime, "Pay", "expiredTime");
    }

    public static long getExpiredTime(Account account) {
        return account.getPreferencesStoreManager().getLongCache("Pay", "expiredTime");
    }

}
