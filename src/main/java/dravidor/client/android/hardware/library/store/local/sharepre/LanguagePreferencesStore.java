/*
 * Saves a chosen locale string in a store shared by all users, and maps the device locale to one
 * of three language codes.
 */
package dravidor.client.android.hardware.library.store.local.sharepre;

import static dravidor.client.android.hardware.library.store.local.sharepre.Constant.LANGUAGE;

import android.content.Context;

import callara.client.android.utils.AndroidUtils;

import java.util.Locale;

import dravidor.client.android.hardware.library.account.Account;

public class LanguagePreferencesStore {

    private LanguagePreferencesStore() {

    }

    /**
     * 语言不随用户，所以保存在安装包默认的存储中
     */
    public static void saveLanguageLocale(Account account, String result) {
        account.getPreferencesStoreManager().saveStringCache(result, LANGUAGE, "locale");
        // After the write, commmitToDisk is called on the manager.
        account.getPreferencesStoreManager().commmitToDisk();
    }

    public static String getLocaleLanguage(Account account, Context context) {
        // Only the context's locale decides the result; the account is not used. For example,
        // en_US gives "en", zh_HK gives "zh-tw", and any other locale, such as fr_FR, gives "zh".
        Locale loc = AndroidUtils.getLanguage(context);
        if (isEnglishLanguage(loc)) {
            return "en";
        } else if (Locale.TRADITIONAL_CHINESE.equals(loc) || "zh_HK".equals(loc.toString())) {// 台湾或者香港地区
            return "zh-tw";
        } else {
            return "zh";
        }
    }


    private static boolean isEnglishLanguage(Locale loc) {
        // This matches plain "en" and any locale string containing "en_", such as en_GB.
        return Locale.ENGLISH.equals(loc) || loc.toString().contains("en_");
    }
}
