/*
 * Serializable province record holding a name in three language variants, an ID and a linked list
 * of its cities. getNameByLanguage picks one name variant from the language LanguageUtil reports
 * for a given account. getPinyin applies that choice to the logged-in account from AccountManager
 * and lowercases the result with the default locale, so the value can be used for sorting or
 * matching.
 */
package dravidor.client.android.hardware.library.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Locale;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.utils.LanguageUtil;

public class ProvinceBean implements Serializable{
    public String provinceName;
    public String provinceNameUS;
    public String provinceNameTW;
    public int provinceID;

    /**
     * Pinned so Java serialization uses this ID rather than one computed from the class shape.
     */
    private static final long serialVersionUID = -9109440942764104419L;

    public LinkedList<CityBean> citys;

    @Override
    public String toString() {
        // Returns an empty string instead of null when provinceName is null or empty.
        if (!TextUtils.isEmpty(provinceName)) {
            return provinceName;
        }
        return "";
    }

    public String getPinyin() {
        // A null or empty name for the chosen language yields an empty string, never null.
        String data = getNameByLanguage(AccountManager.getInstance().getLoginAccount());
        return !TextUtils.isEmpty(data) ? data.toLowerCase(Locale.getDefault()) : "";
    }

    public String getNameByLanguage(Account account) {
        String lan = LanguageUtil.getCurrentLanguage(account);
        // Only the exact codes "en" and "zh-tw" select a variant; any other value, including null,
        // falls through to provinceName.
        if ("en".equals(lan)) {
            return provinceNameUS;
        } else if ("zh-tw".equals(lan)) {
            return provinceNameTW;
        }
        return provinceName;
    }
}
