/*
 * Serializable record of a resolved place: coordinates with a time, province and city names in
 * three variants, district, street, address, and numeric ids and positions. The name getters ask
 * LanguageUtil for the current language of the given Account. They return the US field for "en",
 * the TW field for "zh-tw", and the plain field for any other code, including "zh".
 */
package dravidor.client.android.hardware.library.location;

import java.io.Serializable;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.language.Language;
import dravidor.client.android.hardware.library.utils.LanguageUtil;

public class ClientLocation implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable while the field set
     * stays compatible.
     */
    private static final long serialVersionUID = -7495905346454660859L;

    public double latitude;
    public double longitude;

    public long time;

    public String provinceName;
    public String cityName;

    public String provinceNameUS;
    public String cityNameUS;

    public String provinceNameTW;
    public String cityNameTW;

    public String district;
    public String street;

    public String addr;

    public int provinceId;
    public int cityId;

    public int provincePosition;
    public int cityPosition;


    public String getProviceNameByLanguage(Account account){
        String language = LanguageUtil.getCurrentLanguage(account);
        // For example, "en" returns provinceNameUS. A null or unknown language code falls through
        // to provinceName.
        return Language.LANGUAGE_ENGLISH.equals(language) ? provinceNameUS : Language.LANGUAGE_ZH_TW.equals(language) ? provinceNameTW : provinceName;
    }

    public String getCityNameByLanguage(Account account){
        String language = LanguageUtil.getCurrentLanguage(account);
        return Language.LANGUAGE_ENGLISH.equals(language) ?  cityNameUS : Language.LANGUAGE_ZH_TW.equals(language) ? cityNameTW : cityName;
    }

    @Override
    public String toString() {
        // Always prefixes the country name and always uses the plain province and city fields; a
        // null field appears as the text "null".
        return "中国" + "," + provinceName + "," + cityName + "," + district + "," + addr;
    }

    /**
     * 单位：微度（度 * 1E6）
     */
    public long getLat() {
        // Truncates like ClientLatLng: 30.5 degrees gives 30500000.
        return (long) (latitude * 1E6);
    }

    /**
     * 单位：微度（度 * 1E6）
     */
    public long getLng() {
        return (long) (longitude * 1E6);
    }
}
