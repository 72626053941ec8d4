/*
 * Keeps walk-related values per account in the "hardware" preferences file: the last pet id, a
 * flag for whether pets were switched, an update time for each pet and a serialized
 * WalkPetListBean. Every method delegates to the account's PreferencesStoreManager, which appends
 * the account's uuid to "hardware", so accounts never share these entries.
 */
package dravidor.client.android.hardware.library.store.local.sharepre;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.WalkPetListBean;

public class LiuliuPreferencesStore {

    public static void saveLiuliuLastPet(Account account, long petId) {
        account.getPreferencesStoreManager().saveLongCacheByAccount(petId, "hardware", "liuliu_last_pet");
    }

    public static long getLiuliuLastPet(Account account) {
        return account.getPreferencesStoreManager().getLongCacheByAccount("hardware", "liuliu_last_pet");
    }

    public static void saveHasSwitchPets(Account account, boolean hasSwitchPets) {
        account.getPreferencesStoreManager().saveBooleanCacheByAccount(hasSwitchPets, "hardware", "liuliu_has_switch_pets");
    }

    public static boolean getHasSitchPets(Account account) {
        // Returns false when the flag has never been saved for this account.
        return account.getPreferencesStoreManager().getBooleanCacheByAccount("hardware", "liuliu_has_switch_pets", false);
    }

    public static void saveLiuliuUpdateTime(Account account, long petId, String updateTime) {
        // The key carries the pet id, so each pet keeps its own time; pet 42 is stored under
        // "liuliu_update_time_42".
        account.getPreferencesStoreManager().saveStringCacheByAccount(updateTime, "hardware", "liuliu_update_time_" + petId);
    }

    public static String getLiuliuUpdateTime(Account account, long petId) {
        return account.getPreferencesStoreManager().getStringCacheByAccount("hardware", "liuliu_update_time_" + petId);
    }

    public static void saveWalkPetBeans(Account account, WalkPetListBean walkPetBeans) {
        account.getPreferencesStoreManager().saveCacheByAccount(walkPetBeans, "hardware", "liuliu_walkPetBeans");
    }

    public static WalkPetListBean getWalkPetBeans(Account account) {
        return account.getPreferencesStoreManager().getCacheByAccount(WalkPetListBean.class, "hardware", "liuliu_walkPetBeans");
    }

    /**
     * Deletes only the walk pet list key; the last pet id, the switch flag and the update times
     * stay.
     */
    public static void clearWalkPetBeans(Account account) {
        account.getPreferencesStoreManager().clearCacheByAccount("hardware", "liuliu_walkPetBeans");
    }

}
