/*
 * Builds statistics event records, each pairing an event id constant with the logged-in user's
 * uid, the current time in milliseconds and an optional JSON string of extra key-value pairs. All
 * three factories fill the same fields: the map variant encodes its entries as a JSON object, and
 * the string variant stores prebuilt text as given.
 */
package dravidor.client.android.hardware.library.statistics;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import dravidor.client.android.hardware.library.account.AccountManager;

/**
 * 佩友统计
 */
public class CommonStatistics extends BaseStatistics {
    public static final String TYPE = "type";
    public static final String NOTICE_ID = "noticeID";
    /** Home页 */
    public static final int HOME = 10002004;
    /**
     * Ids run on from HOME, so HOME_BEIBEI is 10002005 and HOME_BOWL is 10002006.
     */
    public static final int HOME_BEIBEI = HOME + 1;
    public static final int HOME_BOWL = HOME_BEIBEI + 1;
    /** 商场 */
    public static final int MALL = 10005051;
    /**  注册-成功 **/
    public static final int REGISTER_SUCCESS = 10001001;
    /**  注册-失败 **/
    public static final int REGISTER_FAIL = 10001002;
    /**  登录-用户名 **/
    public static final int DRAVIDOR_LOGIN = 10001003;
    /**  注册-邮箱 **/
    public static final int EMAIL_REGISTER_SUCCESS = 11001059;
    public static final int MOBILE_LOGIN = 11001060;

    /** 硬件助手 */
    public static final int ME_HARDWARE_HELPER = 10006052;
    /** 添加宠物 */
    public static final int ME_MYPETS_ADD = 10006056;
    /** 城市选择　 */
    public static final int ME_ACCOUNTINFO_CITY = 10006053;
    /** 体重设定     */
    public static final int ME_MYPETS_WEIGHT = 10006055;
    /** 粮盆  */
    public static final int ME_MYPETS_FOOD = 10006054;
    public static final int ME_SETTING_FAQ = 10006058;

    /**
     * eventId holds one of the id constants, and keyValues holds the extension JSON text.
     */
    public int eventId;
    public String keyValues;
    public long uid;
    public long time;


    /**
     * 不需要添加拓展参数的统计
     */
    public static CommonStatistics newCommonStatistics(int eventId) {
        // Passes an empty string, so keyValues is empty rather than null.
        return newCommonStatistics(eventId, "");
    }

    /**
     * 需要添加拓展参数的统计
     */
    public static CommonStatistics newCommonStatistics(int eventId, Map<String, Object> keyValues) {

        CommonStatistics common = new CommonStatistics();
        common.eventId = eventId;
        // Dereferences the login account directly, so call this only while an account is
        // available.
        common.uid = AccountManager.getInstance().getLoginAccount().getUid();
        common.time = System.currentTimeMillis();
        if (keyValues != null) {
            try {
                Set<String> keys = keyValues.keySet();
                JSONObject ext_kv = new JSONObject();
                for (String key : keys) {
                    // Each entry becomes one JSON member, so a map {type=3} yields the string
                    // {"type":3}.
                    ext_kv.put(key, keyValues.get(key));
                }
                common.keyValues = ext_kv.toString();
            } catch (Exception e) {

            } finally {
                // Clears the caller's map after encoding, even if encoding throws, so a map cannot
                // be reused for a second event.
                keyValues.clear();
            }
        } else {
            // A null map gives the same empty extension as the single-argument overload.
            common.keyValues = "";
        }
        return common;
    }

    /**
     * 已经组装好json，直接使用
     */
    public static CommonStatistics newCommonStatistics(int eventId, String keyValues) {

        CommonStatistics common = new CommonStatistics();
        common.eventId = eventId;
        common.uid = AccountManager.getInstance().getLoginAccount().getUid();
        common.time = System.currentTimeMillis();
        // Stored without any check, so it should already be JSON text or empty.
        common.keyValues = keyValues;

        return common;
    }

}
