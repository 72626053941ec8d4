/*
 * Holds one country's dialing code and names, and chooses the name and index letter for the UI
 * language that LanguageUtil reports. The comparators sort on one language's name field into
 * letter sections, with "#" last and names ascending inside a section. They share the letter
 * function with getLetterByLanguage, so section headers and sort order agree.
 */
package dravidor.client.android.hardware.library.bean;

import android.text.TextUtils;

import callara.client.android.support.PinyinUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.utils.LanguageUtil;

/**
 * One entry of assets/countryCode.json: the dialing code ("+86") and the country name in the three
 * UI languages. Passed between screens as a Serializable extra.
 */
public class CounrtyCodeInfoBean implements Serializable {

    private static final long serialVersionUID = 4113860418539155047L;

    public String countryCode;
    public String countryName;
    public String countryNameUS;
    public String countryNameTW;

    /**
     * The dialing code without the leading "+", e.g. "86".
     */
    public String getCountryCode() {
        // A null code stays null and one without "+" is returned unchanged, e.g. "+852" gives
        // "852".
        return countryCode != null && countryCode.startsWith("+") ? countryCode.substring(1) : countryCode;
    }

    /**
     * "en" picks the US name and "zh-tw" the TW name; any other language, or a missing translation,
     * gives countryName.
     */
    public String getNameByLanguage(Account account) {
        String lan = LanguageUtil.getCurrentLanguage(account);
        String name = "en".equals(lan) ? countryNameUS : "zh-tw".equals(lan) ? countryNameTW : countryName;
        // E.g. language "en" with an empty countryNameUS falls back to countryName, and a null
        // countryName gives "".
        return TextUtils.isEmpty(name) ? (countryName == null ? "" : countryName) : name;
    }

    /**
     * Upper-case index letter of the localized name (pinyin for Chinese names), or "#" when it
     * does not start with a letter.
     */
    public String getLetterByLanguage(Account account) {
        return letter(getNameByLanguage(account));
    }

    private static String letter(String name) {
        // Only the first character of the PinyinUtils result counts; after upper-casing, anything
        // outside A to Z, or an empty or null name, gives "#".
        String pinyin = TextUtils.isEmpty(name) ? "" : PinyinUtils.getPinyin(name);
        char c = TextUtils.isEmpty(pinyin) ? '#' : Character.toUpperCase(pinyin.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    /**
     * Sections by index letter with "#" last, then by name inside a section.
     */
    private static int compareNames(String n1, String n2) {
        String l1 = letter(n1);
        String l2 = letter(n2);
        if (!l1.equals(l2)) {
            // E.g. "B" against "#" returns -1, so lettered entries come first; two "#" names fall
            // through to the name comparison.
            return "#".equals(l1) ? 1 : "#".equals(l2) ? -1 : l1.compareTo(l2);
        }
        // String.valueOf makes a null name compare as the text "null" instead of throwing; inside
        // a section the order is plain String order, not pinyin order.
        return String.valueOf(n1).compareTo(String.valueOf(n2));
    }

    public static class ComparatorUS implements Comparator<CounrtyCodeInfoBean> {
        @Override
        public int compare(CounrtyCodeInfoBean o1, CounrtyCodeInfoBean o2) {
            // Matches the displayed order only when the list shows the US names, which
            // getNameByLanguage picks for language "en".
            return compareNames(o1.countryNameUS, o2.countryNameUS);
        }
    }

    public static class ComparatorTW implements Comparator<CounrtyCodeInfoBean> {
        @Override
        public int compare(CounrtyCodeInfoBean o1, CounrtyCodeInfoBean o2) {
            return compareNames(o1.countryNameTW, o2.countryNameTW);
        }
    }

    public static class ComparatorCN implements Comparator<CounrtyCodeInfoBean> {
        @Override
        public int compare(CounrtyCodeInfoBean o1, CounrtyCodeInfoBean o2) {
            return compareNames(o1.countryName, o2.countryName);
        }
    }
}
