/*
 * Keeps per-account resource update times, keyed by resource type, in the shared common store. It
 * also keeps a once-a-day version check marker there. Both go through the account's preferences
 * manager.
 */
package dravidor.client.android.hardware.library.store.local.sharepre;

import callara.client.android.utils.TimeUtils;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.UpdateResourceBean;

public class BusinessPreferencesStore {

    private BusinessPreferencesStore() {

    }

    public static UpdateResourceBean getLastUpdateResourceTimes(Account account, int type) {
        UpdateResourceBean updateResourceBean = new UpdateResourceBean();
        updateResourceBean.type = type;
        updateResourceBean.lastUpdateTime = account.getPreferencesStoreManager()
                .getLongCacheToCommonDBByAccount("update_resource_time_" + type);
        return updateResourceBean;
    }

    public static void saveLastUpdateResourceTimes(Account account, UpdateResourceBean updateResourceBean) {
        account.getPreferencesStoreManager().saveLongCacheByAccountToCommonDB(updateResourceBean.lastUpdateTime,
                "update_resource_time_" + updateResourceBean.type);
    }

	/**
	 * 是否在同一天检查更新
	 */
    public static boolean isCheckedVersion(Account account) {
        String checkDay = account.getPreferencesStoreManager().getStringCacheToCommonDB("checkversion");
        String today = TimeUtils.timeFormatToday();
        // Today's date is stored before the comparison. The first call on a day returns false, and
        // every later call that day returns true, so calling this also marks today as checked.
        account.getPreferencesStoreManager().saveStringCacheToCommonDB(today, "checkversion");
        return today.equals(checkDay);
    }

}
