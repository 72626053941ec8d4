/*
 * Static helpers that persist per-account hardware state in the HARDWARE preference store. This
 * covers per-pet fence values and flags, the last selected pet for walk, health, location and
 * track screens, cached pet locations, and a power-save dialog counter. A device info bean goes to
 * the common store instead. The multi-pet walk selection is stored as a comma-separated string and
 * mirrored in a static list tied to the account it was loaded for. The get, save and delete
 * walk-pets methods keep that list and the string in step.
 */
package dravidor.client.android.hardware.library.store.local.sharepre;

import static dravidor.client.android.hardware.library.store.local.sharepre.Constant.HARDWARE;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.SettingNoticeBean;
import dravidor.client.android.hardware.library.http.bean.PetLocationBean;

public class HardwarePreferencesStore {

    /**
     * In-memory copy of the last chosen walk pets, held for the account in sLastChoiceWalkPetsAccount.
     */
    private static LinkedList<Long> sLastChoiceWalkPets = new LinkedList<>();

    /**
     * This is the account the static list belongs to. It is compared by reference, so a different
     * Account object forces a reload from storage.
     */
    private static Account sLastChoiceWalkPetsAccount;

    private HardwarePreferencesStore() {

    }

    public static void saveFenceByPetId(Account account, long petId, int fence) {
        // The per-pet key is the id followed by a suffix, so pet 12 gives "12Fence". saveFence
        // below uses the plain key "Fence" for one account-wide value.
        account.getPreferencesStoreManager().saveIntCacheByAccount(fence, HARDWARE, petId + "Fence");
    }

    public static int getFenceByPetId(Account account, long petId) {
        return account.getPreferencesStoreManager().getIntCacheByAccount(HARDWARE, petId + "Fence");
    }

    public static void saveFenceEnableByPetId(Account account, long petId, boolean enable) {
        account.getPreferencesStoreManager().saveBooleanCacheByAccount(enable, HARDWARE, petId + "FenceEnable");
    }

    public static boolean getFenceEnableByPetId(Account account, long petId) {
        return account.getPreferencesStoreManager().getBooleanCacheByAccount(HARDWARE, petId + "FenceEnable");
    }

    public static void saveLastChoiceWalkPet(Account account, long petId) {
        account.getPreferencesStoreManager().saveLongCacheByAccount(petId, HARDWARE, "last_choice_walk_pet");
    }

    public static long getLastChoiceWalkPet(Account account) {
        return account.getPreferencesStoreManager().getLongCacheByAccount(HARDWARE, "last_choice_walk_pet");
    }

    public static void saveLastChoiceBlueWalkPet(Account account, long petId) {
        account.getPreferencesStoreManager().saveLongCacheByAccount(petId, HARDWARE,"last_choice_blue_walk_pet");
    }

    public static long getLastChoiceBlueWalkPet(Account account) {
        return account.getPreferencesStoreManager().getLongCacheByAccount(HARDWARE, "last_choice_blue_walk_pet");
    }

    public static void saveBlueWalkEnableByPetId(Account account, long petId, boolean enable) {
        account.getPreferencesStoreManager().saveBooleanCacheByAccount(enable, HARDWARE, petId + "BlueWalkEnable");
    }

    public static boolean getBlueWalkEnableByPetId(Account account, long petId) {
        return account.getPreferencesStoreManager().getBooleanCacheByAccount(HARDWARE, petId + "BlueWalkEnable");
    }

    public static void saveIsShowBlueSettingPop(Account account, boolean isShow) {
        // This uses the cache that is not keyed by account, so the flag is shared across accounts
        // even though an account is passed.
        account.getPreferencesStoreManager().saveBooleanCache(isShow, HARDWARE, "isShowBlueSettingPop");
    }

    public static boolean getIsShowBlueSettingPop(Account account) {
        return account.getPreferencesStoreManager().getBooleanCache(HARDWARE, "isShowBlueSettingPop");
    }

    public static void saveLastWalkPetLocation(Account account, long petId, PetLocationBean petLocationBean) {
        account.getPreferencesStoreManager().saveCacheByAccount(petLocationBean, HARDWARE, petId + "last_walk_pet_location");
    }

    public static PetLocationBean getLastWalkPetLocation(Account account, long petId) {
        return account.getPreferencesStoreManager().getCacheByAccount(PetLocationBean.class, HARDWARE, petId + "last_walk_pet_location");
    }

    public static void saveLastLocaPetLocation(Account account, long petId, PetLocationBean petLocationBean) {
        // This key is separate from the walk location key, so each pet keeps one cached location
        // of each kind.
        account.getPreferencesStoreManager().saveCacheByAccount(petLocationBean, HARDWARE, petId + "last_loca_pet_location");
    }

    public static PetLocationBean getLastLocaPetLocation(Account account, long petId) {
        return account.getPreferencesStoreManager().getCacheByAccount(PetLocationBean.class, HARDWARE, petId + "last_loca_pet_location");
    }
    
    /**
	 * 0表示无电子围栏，或者电子围栏服务没有开启。
     */
    public static void saveFence(Account account,int fence){
		account.getPreferencesStoreManager().saveIntCacheByAccount(fence, HARDWARE, "Fence");
    }
    
    public static int getFence(Account account){
		return account.getPreferencesStoreManager().getIntCacheByAccount(HARDWARE, "Fence");
    }
    
    public static void setLastChoiceWalkPetsIsChange(Account account ,boolean isChange){
    	account.getPreferencesStoreManager().saveBooleanCacheByAccount(isChange, HARDWARE, "LastChoiceWalkPetsIsChange");
	}
    
    public static boolean lastChoiceWalkPetsIsChange(Account account){
    	return account.getPreferencesStoreManager().getBooleanCacheByAccount(HARDWARE, "LastChoiceWalkPetsIsChange");
    }
    
    /**
     * The cached list is returned only when it was loaded or saved for the same account; otherwise
     * storage is read.
     */
    public static LinkedList<Long> getLastChoiceWalkPets(Account account){
		// The shared static list itself is returned, so a caller that modifies it also changes the
		// cache.
		if (sLastChoiceWalkPets != null && sLastChoiceWalkPetsAccount == account) {
			return sLastChoiceWalkPets;
		}
		// The cache is reset and bound to this account before storage is read. After an empty
		// read, the next call for the same account returns this empty cached list without reading
		// storage.
		sLastChoiceWalkPets = new LinkedList<Long>();
		sLastChoiceWalkPetsAccount = account;
        String lastPetIDs = account.getPreferencesStoreManager().getStringCacheByAccount(HARDWARE,"last_choice_walk_pets");
        if (TextUtils.isEmpty(lastPetIDs)) {
            return new LinkedList<Long>();
        }

        String[] splits = lastPetIDs.split(",");
        for (String s : splits) {
            // Segments containing non-digit characters are dropped. For example, "3,-5,7" gives
            // [3, 7].
            if (TextUtils.isDigitsOnly(s)) {
            	sLastChoiceWalkPets.add(Long.valueOf(s));
            }
        }
        return sLastChoiceWalkPets;
	}
    
    public static void saveLastChoiceWalkPets(Account account, List<Long> pets){
    	// Null or empty input is ignored, and the stored string stays as it was.
    	if(pets == null || pets.isEmpty()) {
            return;
        }

        // The in-memory copy is updated and rebound to this account, so the next get for it
        // returns these pets without a read.
        if (sLastChoiceWalkPets != null) {
        	sLastChoiceWalkPets.clear();
        	sLastChoiceWalkPets.addAll(pets);
        	sLastChoiceWalkPetsAccount = account;
        }
        StringBuffer sb = new StringBuffer();
        for (long pet : pets) {
            sb.append(pet).append(",");
        }

        // This drops the trailing comma. The list is non-empty here, so at least one comma exists.
        // For example, [3, 7] becomes "3,7".
        sb.deleteCharAt(sb.length() - 1);

        account.getPreferencesStoreManager().saveStringCacheByAccount(sb.toString(), HARDWARE, "last_choice_walk_pets");
    }
    
    public static void deleteLastChoiceWalkPet(Account account, long pet) {
        // Non-positive ids are ignored, and both the list and the string stay as they were.
        if (pet <= 0) {
            return;
        }
        if (sLastChoiceWalkPets != null && !sLastChoiceWalkPets.isEmpty()) {
        	sLastChoiceWalkPets.remove(Long.valueOf(pet));
        }

        // The stored string is read again and filtered separately from the in-memory list.
        String lastPetIDs = account.getPreferencesStoreManager().getStringCacheByAccount(HARDWARE,"last_choice_walk_pets");
        if (TextUtils.isEmpty(lastPetIDs)) {
            return;
        }

        String[] splits = lastPetIDs.split(",");
        LinkedList<Long> removeList = new LinkedList<>();
        if (splits.length == 1) {
            removeList.add(Long.valueOf(splits[0]));
        } else {
            for (String s : splits) {
                // The Long is unboxed against the long pet, so this compares values. removeList
                // collects the ids other than pet, and those are saved. For example, deleting 7
                // from "3,7,9" saves "3,9".
                if (TextUtils.isDigitsOnly(s) && Long.valueOf(s) != pet) {
                	removeList.add(Long.valueOf(s));
                }
            }
        }

        // Saving also refills the static list with the ids that were kept.
        saveLastChoiceWalkPets(account, removeList);
    }
    
    //最近一次选择过的健康宠物
    public static void saveLastChoiceHealthPet(Account account, long petId) {
    	account.getPreferencesStoreManager().saveLongCacheByAccount(petId, HARDWARE, "last_choice_health_pet");
	}
    
    public static long getLastChoiceHealthPet(Account account ) {
    	return account.getPreferencesStoreManager().getLongCacheByAccount(HARDWARE, "last_choice_health_pet");
	}
    
    public static void clearLastChoiceHealthPet(Account account) {
    	account.getPreferencesStoreManager().clearCacheByAccount(HARDWARE, "last_choice_health_pet");
	}
    //位置跟踪
    public static void saveLastChoiceLocationPet(Account account, long petId) {
		account.getPreferencesStoreManager().saveLongCacheByAccount(petId, HARDWARE, "last_choice_location_pet");
	}
    
    public static long getLastChoiceLocationPet(Account account ) {
    	return account.getPreferencesStoreManager().getLongCacheByAccount(HARDWARE, "last_choice_location_pet");
	}
    
    public static void clearLastChoiceLocationPet(Account account) {
    	account.getPreferencesStoreManager().clearCacheByAccount(HARDWARE, "last_choice_location_pet");
	}
    
    //活动轨迹
    public static void saveLastChoiceTrackPet(Account account, long petId) {
		account.getPreferencesStoreManager().saveLongCacheByAccount(petId, HARDWARE, "last_choice_track_pet");
	}
    
    public static long getLastChoiceTrackPet(Account account ) {
    	return account.getPreferencesStoreManager().getLongCacheByAccount(HARDWARE, "last_choice_track_pet");
	}
    
    public static void clearLastChoiceTrackPet(Account account) {
    	account.getPreferencesStoreManager().clearCacheByAccount(HARDWARE, "last_choice_track_pet");
	}

	public static int getShowPowersaveDialogCount(Account account) {
		// Returns 0 when no count was ever saved.
		return account.getPreferencesStoreManager().getIntCacheByAccount(HARDWARE, "ShowPowersaveDialogCount", 0);
	}
	public static void setShowPowersaveDialogCount(Account account,int number) {
		account.getPreferencesStoreManager().saveIntCacheByAccount(number,HARDWARE, "ShowPowersaveDialogCount");
	}



	//=========== 以下为放进通用存储文件存取的方法
	public static void saveDeviceWebUrl(Account account ,SettingNoticeBean webUrl ){
		// This is stored per account in the common store, not in HARDWARE.
		account.getPreferencesStoreManager().saveCacheByAccountToCommonDB(webUrl, "DeviceInfoUrl");
	}
	public static SettingNoticeBean getDeviceWebUrl(Account account){
		return account.getPreferencesStoreManager().getCacheToCommonDBByAccount(SettingNoticeBean.class, "DeviceInfoUrl");
	}
}
