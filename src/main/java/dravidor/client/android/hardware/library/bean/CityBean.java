/*
 * Holds a city id with its name in three language variants. getNameByLanguage picks one variant
 * from the language LanguageUtil reports for an account: "en" gives nameUS, "zh-tw" gives nameTW,
 * and anything else gives name. getPinyin applies this to the logged-in account and lowercases the
 * result. toString always shows the default name.
 */
package dravidor.client.android.hardware.library.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.utils.LanguageUtil;

public class CityBean implements Serializable {

	private static final long serialVersionUID = 8256489181781845092L;

	public int cityID;
	public String name;
	public String nameTW;
	public String nameUS;

	@Override
	public String toString() {
		return !TextUtils.isEmpty(name) ? name : "";
	}

	public String getPinyin() {
		String loginAccountName = getNameByLanguage(AccountManager.getInstance().getLoginAccount());
		// A null or empty variant gives "" instead of null, and lowercasing uses the device's
		// default locale.
		return !TextUtils.isEmpty(loginAccountName) ? loginAccountName.toLowerCase(Locale.getDefault()) : "";
	}

	public String getNameByLanguage(Account account) {
		String language = LanguageUtil.getCurrentLanguage(account);
		if ("en".equals(language)) {
			return nameUS;
		} else if ("zh-tw".equals(language)) {
			return nameTW;
		} else {
			return name;
		}
	}
}
