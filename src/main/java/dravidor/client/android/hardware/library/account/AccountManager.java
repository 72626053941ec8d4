/*
 * Keeps the logged-in Account as Gson JSON in the "LoginAccount" preferences, under "user-key" for
 * the uuid and "user-data" for the account. restoreLoginAccount rebuilds it and updates the cached
 * copy. When nothing readable is stored it returns a fresh visitor account. saveLoginAccount only
 * stages writes, and commmitToDisk flushes them and reloads. Last-used login names live in a
 * separate "LastLoginAccount" preferences file.
 */
package dravidor.client.android.hardware.library.account;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import callara.client.android.utils.LocalPreferencesHelper;

import dravidor.client.android.hardware.library.BaseApplication;

public class AccountManager {
	private LocalPreferencesHelper mLocalPreferencesHelper;
	private Account mLoginAccount;
	private Gson mGson;
	
	/**
	 * Holder class is loaded on first call, so the single instance is created lazily by class
	 * initialization.
	 */
	public static AccountManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	private static class SingletonHolder {
		public static final AccountManager INSTANCE = new AccountManager();
	}
	
	private AccountManager() {
		mLocalPreferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LoginAccount");
	}
	
	/**
	 * Each of these helpers opens its own LocalPreferencesHelper on "LastLoginAccount" instead of
	 * reusing a field.
	 */
	public String getLastLoginAccountUserName() {
		return new LocalPreferencesHelper(BaseApplication.app, "LastLoginAccount").getString("LastLoginUserName");
	}
	
	public void saveLastLoginAccountUserName(String userName) {
		LocalPreferencesHelper helper = new LocalPreferencesHelper(BaseApplication.app, "LastLoginAccount");
		helper.saveOrUpdate("LastLoginUserName", userName);
		helper.commmitToDisk();
	}
	
	public String getLastLoginEmailAccountUserName() {
		return new LocalPreferencesHelper(BaseApplication.app, "LastLoginAccount").getString("LastLoginEmailUserName");
	}
	
	public void saveLastLoginEmailAccountUserName(String userName) {
		LocalPreferencesHelper helper = new LocalPreferencesHelper(BaseApplication.app, "LastLoginAccount");
		helper.saveOrUpdate("LastLoginEmailUserName", userName);
		helper.commmitToDisk();
	}
	
	/**
	 * Deletes only "LastLoginUserName"; "LastLoginEmailUserName" is kept.
	 */
	public void clearLastLoginAccountUserName() {
		LocalPreferencesHelper helper = new LocalPreferencesHelper(BaseApplication.app, "LastLoginAccount");
		helper.del("LastLoginUserName");
		helper.commmitToDisk();
	}
	
	public Account getLoginAccount() {
		return mLoginAccount != null ? mLoginAccount : restoreLoginAccount();
	}
	
	/**
	 * Deserializes again on every call, which also replaces the cached mLoginAccount as a side
	 * effect.
	 */
	public Account getLoginAccountNoCache() {
		return restoreLoginAccount();
	}
	
	/**
	 * An empty uuid, a Gson exception or a null result each lead to a new visitor account and a
	 * null cache. The stored uuid is only checked for presence and is not compared with the
	 * restored account.
	 */
	private Account restoreLoginAccount() {
		Account loginAccount = null;
		String uuid = mLocalPreferencesHelper.getString("user-key");
		if (!TextUtils.isEmpty(uuid)) {
			try {
				String data = mLocalPreferencesHelper.getString("user-data");
				loginAccount = getGson().fromJson(data, new TypeToken<Account>() {}.getType());
			} catch (Exception e) {
				// unreadable stored data falls back to a visitor account
			} 
		}
		if (loginAccount == null) {
			mLoginAccount = null;
			loginAccount = Account.newAccount(Account.VISTOR_UID);
		} else {
			mLoginAccount = loginAccount;
		}
		return loginAccount;
	}
	
	/**
	 * Null and visitor accounts are ignored. Writes are staged and need commmitToDisk to be
	 * flushed.
	 */
	public void saveLoginAccount(Account loginAccount) {
		if (loginAccount != null && !loginAccount.isVistor()) {
			mLocalPreferencesHelper.saveOrUpdate("user-key", loginAccount.getUuid());
			mLocalPreferencesHelper.saveOrUpdate("user-data", getGson().toJson(loginAccount));
		}
	}

	/**
	 * Clears the whole "LoginAccount" file, so both keys go; the reload inside commmitToDisk then
	 * yields a visitor.
	 */
	public void clearLoginAccount() {
		mLoginAccount = null;
		mLocalPreferencesHelper.clear();
		commmitToDisk();
	}

	/**
	 * Package-private so Account.updateToLoginAccount can call it; the reload keeps mLoginAccount
	 * in step with what was just written.
	 */
	void commmitToDisk() {
		mLocalPreferencesHelper.commmitToDisk();
		restoreLoginAccount();
	}

	/**
	 * Built once, then reused. Only annotated fields are included, nulls are written out and the
	 * JSON is pretty-printed.
	 */
	private Gson getGson() {
		if (mGson != null) {
			return mGson;
		}
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		gsonBuilder.serializeNulls();
		gsonBuilder.setPrettyPrinting();
		mGson = gsonBuilder.create();
		return mGson;
	}
}
