/*
 * Static helpers that record, per account, whether each one-time guide tip has been shown. The
 * tips are daily feed, feed guide, hardware helper, electric fence, hardware setting, theme,
 * moments and gift. Each is a boolean in the common store, reached through the account's
 * preferences manager. Every tip has a has/save pair that shares one key. A null account reads as
 * already shown, and saving with a null account does nothing.
 */
package dravidor.client.android.hardware.library.store.local.sharepre;

import dravidor.client.android.hardware.library.account.Account;

public class GuideTipPreferencesStore {
	private GuideTipPreferencesStore() {

	}

	/**
	 * 每日喂食接口
     */
	public static boolean hasShowedTipDailyFeed(Account account){
		// With no account, the method reports the tip as shown, so callers treat it as done.
		if(account==null){
			return true;
		}
		// This read and saveHasShowedTipDailyFeed use the same key string. Renaming either side
		// breaks the pair.
		return  account.getPreferencesStoreManager().getBooleanCacheToCommonDBByAccount("keyDailyFeed");
	}

	public static void saveHasShowedTipDailyFeed(Account account ,boolean isHas){
		// A null account makes the save a no-op, matching how the getter handles null.
		if(account!=null){
			account.getPreferencesStoreManager().saveBooleanCacheByAccountToCommonDB(isHas,"keyDailyFeed");
		}
	}

	/**
	 * 喂食指引接口
     */
	public static boolean hasShowedTipFeedGuide(Account account){
		if(account==null){
			return true;
		}
		return  account.getPreferencesStoreManager().getBooleanCacheToCommonDBByAccount("keyFeedGuide");
	}

	public static void saveHasShowedTipFeedGuide(Account account ,boolean isHas){
		if(account!=null){
			account.getPreferencesStoreManager().saveBooleanCacheByAccountToCommonDB(isHas,"keyFeedGuide");
		}
	}

	/**
	 * 硬件助手模式
     */
	public static boolean hasShowedTipHardwareHelper(Account account){
		if(account==null){
			return true;
		}
		return  account.getPreferencesStoreManager().getBooleanCacheToCommonDBByAccount("keyHardwareHelper");
	}

	public static void saveHasShowedTipHardwareHelper(Account account ,boolean isHas){
		if(account!=null){
			account.getPreferencesStoreManager().saveBooleanCacheByAccountToCommonDB(isHas,"keyHardwareHelper");
		}
	}

	public static boolean hasShowedTipElectricFence(Account account){
		if(account==null){
			return true;
		}
		return  account.getPreferencesStoreManager().getBooleanCacheToCommonDBByAccount("keyElectricFence");
	}

	public static void saveHasShowedTipElectricFence(Account account ,boolean isHas){
		if(account!=null){
			account.getPreferencesStoreManager().saveBooleanCacheByAccountToCommonDB(isHas,"keyElectricFence");
		}
	}

	public static boolean hasShowedTipHardwareSetting(Account account){
		if(account==null){
			return true;
		}
		// The keys here do not follow the "key..." naming of the first three tips. Changing a key
		// leaves the value saved under the old name unread.
		return  account.getPreferencesStoreManager().getBooleanCacheToCommonDBByAccount("hardwareSettingTip");
	}

	public static void saveHasShowedTipHardwareSetting(Account account ,boolean isHas){
		if(account!=null){
			account.getPreferencesStoreManager().saveBooleanCacheByAccountToCommonDB(isHas,"hardwareSettingTip");
		}
	}

	public static boolean hasShowedTipMeTheme(Account account){
		if(account==null){
			return true;
		}
		return  account.getPreferencesStoreManager().getBooleanCacheToCommonDBByAccount("addThemeTip");
	}

	public static void saveHasShowedTipMeTheme(Account account ,boolean isHas){
		if(account!=null){
			account.getPreferencesStoreManager().saveBooleanCacheByAccountToCommonDB(isHas,"addThemeTip");
		}
	}

	public static boolean hasShowedTipJionMoments(Account account){
		if(account==null){
			return true;
		}
		return  account.getPreferencesStoreManager().getBooleanCacheToCommonDBByAccount("showJionMoments");
	}

	public static void saveHasShowedTipJionMoments(Account account ,boolean isHas){
		if(account!=null){
			account.getPreferencesStoreManager().saveBooleanCacheByAccountToCommonDB(isHas,"showJionMoments");
		}
	}

    public static boolean hasShowedTipSendGift(Account account){
        if(account==null){
            return true;
        }
        // Same null rule and key pairing as the other tips, with the key "sendGift".
        return  account.getPreferencesStoreManager().getBooleanCacheToCommonDBByAccount("sendGift");
    }

    public static void saveHasShowedTipSendGift(Account account ,boolean isHas){
        if(account!=null){
            account.getPreferencesStoreManager().saveBooleanCacheByAccountToCommonDB(isHas,"sendGift");
        }
    }
}
