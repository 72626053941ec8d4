/*
 * Language helpers built on the locale saved per account in LanguagePreferencesStore. Reads of
 * that saved value drive the English check, the shortened counts (k, or the localized ten-thousand
 * unit) and the million-plus labels. swapLanguage applies a code to a Context's Resources, and
 * saveCurrentLanguage stores it. The country checks are separate and read the system default
 * Locale.
 */
package dravidor.client.android.hardware.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.store.local.sharepre.LanguagePreferencesStore;

public class LanguageUtil {

    /**
     * True only when the saved language for the logged-in account is exactly "en". null, "zh" or
     * "en-US" all give false.
     */
    public static boolean isCurrentUseEnglish(){
        String lau = LanguageUtil.getCurrentLanguage(AccountManager.getInstance().getLoginAccount());

        if("en".equals(lau)){
            return true;
        }else{
            return false;
        }

    }
    public static String getCurrentLanguage(Account account){
        // Uses BaseApplication.app as the context, so it relies on that static being set.
        String lau = LanguagePreferencesStore.getLocaleLanguage(account, BaseApplication.app);
        return lau;
    }
    /**
     * "en" gives 1, "zh" gives 2 and "zh-tw" gives 3. Any other value, including null, keeps the
     * starting 2, because equals is called on the literal.
     */
    public static int getLanguageCode(String lan){
        int lanCode = 2;
        if("en".equals(lan)){
            lanCode = 1;
        }else if ("zh".equals(lan)){
            lanCode = 2;
        }else if ("zh-tw".equals(lan)){
            lanCode = 3;
        }
        return lanCode;
    }
    public static void saveCurrentLanguage(Account account, String lau){
        LanguagePreferencesStore.saveLanguageLocale(account,lau);
    }
    /**
     * "en" maps to ENGLISH and "zh-tw" to TRADITIONAL_CHINESE. Anything else, including "zh" and
     * null, falls back to SIMPLIFIED_CHINESE.
     */
    public static void swapLanguage(Context context, String language){
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if("en".equals(language)){
            configuration.locale = Locale.ENGLISH;
        }else if("zh-tw".equals(language)){
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        }else{
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        }
        // Writes the chosen locale into this Resources' configuration so later lookups through it
        // use that language.
        resources.updateConfiguration(configuration, dm);
    }

    /**
     * Cuts digits off without rounding. In English, 12345 (length 5 > 3) becomes "12k". Otherwise
     * 123456 (length 6 > 4) becomes "12" plus the R.string.wan text. The sign counts in the
     * length, so -1234 in English gives "-1k". The saved language is read twice.
     */
    public static String getUnitString(int num){
        String numString = String.valueOf(num);
        int numLength = String.valueOf(num).length();
        if(LanguageUtil.isCurrentUseEnglish() && numLength > 3){
            numString = numString.substring(0, numLength-3)+"k";
        }else if(!LanguageUtil.isCurrentUseEnglish() && numLength > 4){
            numString = numString.substring(0, numLength-4)+ PetStringUtil.getString(R.string.wan);
        }
        return numString;
    }
    public static String getNewsUnitString(int num){
        String unitString = "";
        // Below 1,000,000 the count is shortened by getUnitString. At or above it a fixed "1m+" or
        // 100-ten-thousand-plus label is used, picked by the saved language with simplified
        // Chinese as the fallback.
        if(num < 1000000){
            unitString = getUnitString(num);
        }else{
            Account account = AccountManager.getInstance().getLoginAccount();
            String lan = getCurrentLanguage(account);
            if("en".equals(lan)){
                unitString = "1m+";
            }else if("zh-tw".equals(lan)){
                unitString = "100萬+";
            }else {
                unitString = "100万+";
            }
        }
        return unitString;
    }

    /**
     * These checks read the system default Locale's country, not the saved app language, so they
     * can disagree with isCurrentUseEnglish.
     */
    public static boolean isCNWithCountry(){
        return Locale.getDefault().getCountry().equals("CN");
    }
    public static boolean isAUWithCountry(){
        return Locale.getDefault().getCountry().equals("AU");
    }
    public static boolean isUSWithCountry(){
        return Locale.getDefault().getCountry().equals("US");
    }
}
