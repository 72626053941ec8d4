/*
 * Static helpers that save and read per-account bowl and feeding state in the HARDWARE preference
 * store, through the account's preferences manager. The state covers the last selected pet for
 * several screens, a per-pet upload time, connection flag and food, and an account-wide food
 * weight and switch flag. Each getter reads the same literal key its setter writes, so both sides
 * of a pair must keep the same key string.
 */
package dravidor.client.android.hardware.library.store.local.sharepre;

import static dravidor.client.android.hardware.library.store.local.sharepre.Constant.HARDWARE;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.BowlCurrentFoodBean;

public class BowlPreferencesStore {
	/**
	 * The private constructor means the class is only used through its static methods.
	 */
	private BowlPreferencesStore() {

	}

	/**
	 * Removes the stored value under this key for the account. Setters for this key and for the
	 * one below are not in this class.
	 */
	public static void clearLastFeedGuidePet(Account account){
		account.getPreferencesStoreManager().clearCacheByAccount(HARDWARE, "last_feed_guide_pet");
	}
	public static void clearLastDailyFeedPet(Account account){
		account.getPreferencesStoreManager().clearCacheByAccount(HARDWARE, "last_feed_daily_feed_pet");
	}
	public static void saveLastDietStatisticsDetailPet(Account account, long petId){
		account.getPreferencesStoreManager().saveLongCacheByAccount(petId, HARDWARE, "last_diet_statistics_pet");
	}

	public static long getLastDietStatisticsDetailPet(Account account){
		return account.getPreferencesStoreManager().getLongCacheByAccount(HARDWARE, "last_diet_statistics_pet");
	}
	public static void saveLastWeightStatisticsDetailPet(Account account, long petId){
		account.getPreferencesStoreManager().saveLongCacheByAccount(petId, HARDWARE, "last_weight_statistics_pet");
	}

	public static long getLastWeightStatisticsDetailPet(Account account){
		return account.getPreferencesStoreManager().getLongCacheByAccount(HARDWARE, "last_weight_statistics_pet");
	}

	public static void saveLastPet(Account account, long petId){
		account.getPreferencesStoreManager().saveLongCacheByAccount(petId, HARDWARE, "last_pet");
	}

	public static long getLastPet(Account account){
		return account.getPreferencesStoreManager().getLongCacheByAccount(HARDWARE, "last_pet");
	}

	public static void saveLastDietMonitoringPet(Account account, long petId){
		account.getPreferencesStoreManager().saveLongCacheByAccount(petId, HARDWARE, "last_diet_monitoring_pet");
	}

	public static long getLastDietMonitoringPet(Account account){
		return account.getPreferencesStoreManager().getLongCacheByAccount(HARDWARE, "last_diet_monitoring_pet");
	}

	/**
	 * The key is the pet id followed by a suffix, so each pet has its own timestamp. For example,
	 * pet 12 gives "12_last_upload_data".
	 */
	public static void saveLastUploadData(Account account, long petId, long timeMillis){
		account.getPreferencesStoreManager().saveLongCacheByAccount(timeMillis,HARDWARE, petId + "_last_upload_data");
	}

	public static long getLastUploadData(Account account, long petId){
		// The current time is passed as the default value. A pet with no saved time therefore
		// reads as just uploaded.
		return account.getPreferencesStoreManager().getLongCacheByAccount(HARDWARE, petId+"_last_upload_data", System.currentTimeMillis());
	}
	public static void saveIsConnectWarm(Account account, long petId,boolean isConnectWarm){
		account.getPreferencesStoreManager().saveBooleanCacheByAccount(isConnectWarm,HARDWARE, petId + "_is_connect_warm");
	}

	public static boolean getIsConnectWarm(Account account, long petId){
		// A pet with no saved flag reads as false.
		return account.getPreferencesStoreManager().getBooleanCacheByAccount(HARDWARE, petId+"_is_connect_warm", false);
	}

	public static void savePetFood(Account account, long petId,BowlCurrentFoodBean bean){
		// Unlike the other per-pet keys, this one has no separator between id and suffix. For
		// example, pet 12 gives "12pet_food". getPetFood reads the same key back into a
		// BowlCurrentFoodBean.
		account.getPreferencesStoreManager().saveCacheByAccount(bean,HARDWARE, petId + "pet_food");
	}

	public static BowlCurrentFoodBean getPetFood(Account account, long petId){
		return account.getPreferencesStoreManager().getCacheByAccount(BowlCurrentFoodBean.class,HARDWARE, petId + "pet_food");
	}
	/**
	 * This value is not per pet. There is one food weight per account, and clearFoodWeight removes
	 * it.
	 */
	public static void saveFoodWeight(Account account,int foodWeight){
		account.getPreferencesStoreManager().saveIntCacheByAccount(foodWeight, HARDWARE, "pet_food_weight");
	}
	public static int getFoodWeight(Account account){
		return account.getPreferencesStoreManager().getIntCacheByAccount( HARDWARE, "pet_food_weight");
	}
	public static void clearFoodWeight(Account account){
		account.getPreferencesStoreManager().clearCacheByAccount(HARDWARE, "pet_food_weight");
	}

	public static void saveHasSwitchPets(Account account,boolean has){
		account.getPreferencesStoreManager().saveBooleanCacheByAccount(has, HARDWARE, "has_switch_pets");
	}
	/**
	 * Reads the flag written by saveHasSwitchPets and returns false when it was never saved.
	 */
	public static boolean getHasSitchPets(Account account){
		return account.getPreferencesStoreManager().getBooleanCacheByAccount( HARDWARE, "has_switch_pets",false);
	}
}
