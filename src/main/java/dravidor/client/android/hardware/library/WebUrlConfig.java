/*
 * Builds the app's web page URLs and adds the common query parameters petVer, petPlat and, for the
 * app's own hosts, the login sessionKey. addCommonParams changes only http or https URLs whose
 * last path segment is missing or contains a dot, and it never adds a parameter the query already
 * holds. The page builders put their own query parameters on the release host from getWebHost and
 * then pass the result through addCommonParams.
 */
package dravidor.client.android.hardware.library;

import android.net.Uri;
import android.text.TextUtils;

import callara.client.android.utils.java.UriUtils;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.BowlCurrentFoodBean;

public class WebUrlConfig {

    /**
     * Base of every page URL built here; getWebHost always returns this.
     */
    private static final String WEB_SERVER_RELEASE = "http://web.petdevice.example";
    /**
     * Used for TEST_SHOP and for matching the host before a session key is added.
     */
    private static final String WEB_SERVER_TEST = "http://web-test.petdevice.example";

    public static final String TEST_SHOP = WEB_SERVER_TEST + "/shop/index.html";
    public static final String RELEASE_SHOP = WEB_SERVER_RELEASE + "/shop/index.html";

    public static final String QRCODE_DEVICE_BIND = "http://www.petdevice.example/device/bind";

    /**
     * Share-source codes sent as petShareFrom by getHealthRankWebUrl and getShareFromUrl.
     */
    public static int SHARE_FROM_WEIBO = 2;
    public static int SHARE_FROM_QQ = 3;
    public static int SHARE_FROM_WECHAT = 4;
    public static int SHARE_FROM_WECHAT_MONENTS = 5;
    public static int SHARE_FROM_QZONE = 6;

    public static String addCommonParams(String url) {
        return addCommonParams(url, true);
    }

    /**
     * A null URL gives an empty string, and URLs that fail the scheme or path checks come back
     * unchanged. Parameter names parsed from the query are collected only so existing keys are not
     * added twice. For example, a URL ending in "/app/skill.html" with no query gains
     * "?petVer=121&petPlat=1" and then "&sessionKey=..." if the host matches and the key is
     * non-empty.
     */
    public static String addCommonParams(String url, boolean addSessionKey) {
        if (url == null) {
            return "";
        }

        Uri uri = UriUtils.parseUri(url);
        if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            // Applies only to URLs with no last path segment or one containing a dot, such as
            // "index.html" or "healthRank.do".
            if (uri.getLastPathSegment() == null || uri.getLastPathSegment().contains(".")) {
                Map<String, String> params = new LinkedHashMap<String, String>();
                Set<String> names = uri.getQueryParameterNames();
                if (names != null && !names.isEmpty()) {
                    for (String name : names) {
                        String value = uri.getQueryParameter(name);
                        if (value == null) {
                            value = "";
                        } else {
                            value = URLEncoder.encode(value);
                        }
                        params.put(name, value);
                    }
                }
                // The session key is read only for the app's own hosts, so other http URLs get
                // petVer and petPlat without it.
                String sessionKey = isWebServerHost(uri) ? AccountManager.getInstance().getLoginAccount().getSessionKey() : null;

                StringBuilder urlStringBuilder = new StringBuilder(url);
                if (url.contains("?")) {
                    if (!params.containsKey("petVer")) {
                        urlStringBuilder.append("&petVer=").append(String.valueOf(121));
                    }
                    if (!params.containsKey("petPlat")) {
                        urlStringBuilder.append("&petPlat=").append(String.valueOf(1));
                    }
                    if (addSessionKey && !TextUtils.isEmpty(sessionKey)) {
                        if (!params.containsKey("sessionKey")) {
                            urlStringBuilder.append("&sessionKey=").append(sessionKey);
                        }
                    }
                } else {
                    if (!params.containsKey("petVer")) {
                        if (urlStringBuilder.toString().contains("?")) {
                            urlStringBuilder.append("&petVer=").append(String.valueOf(121));
                        } else {
                            urlStringBuilder.append("?petVer=").append(String.valueOf(121));
                        }
                    }
                    if (!params.containsKey("petPlat")) {
                        if (urlStringBuilder.toString().contains("?")) {
                            urlStringBuilder.append("&petPlat=").append(String.valueOf(1));
                        } else {
                            urlStringBuilder.append("?petPlat=").append(String.valueOf(1));
                        }
                    }
                    if (addSessionKey && !TextUtils.isEmpty(sessionKey)) {
                        if (!params.containsKey("sessionKey")) {
                            if (urlStringBuilder.toString().contains("?")) {
                                urlStringBuilder.append("&sessionKey=").append(sessionKey);
                            } else {
                                urlStringBuilder.append("?sessionKey=").append(sessionKey);
                            }
                        }
                    }
                }
                return urlStringBuilder.toString();
            }
        }
        return url;
    }

    public static String getWebHost() {
        return WEB_SERVER_RELEASE;
    }

    /**
     * Compares the host case-insensitively with the hosts of the release, test and device-bind
     * addresses; a URL without a host never matches.
     */
    private static boolean isWebServerHost(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase(Uri.parse(WEB_SERVER_RELEASE).getHost())
                || host.equalsIgnoreCase(Uri.parse(WEB_SERVER_TEST).getHost())
                || host.equalsIgnoreCase(Uri.parse(QRCODE_DEVICE_BIND).getHost());
    }

    /**
     * A null food gives the page without brandId; otherwise brandId is the food's foodId, then the
     * common parameters follow with "&".
     */
    public static String getStapleFoodUrl(BowlCurrentFoodBean currentFood) {
        StringBuilder builder = new StringBuilder();
        builder.append(getWebHost() + "/shop/hotFood.html");
        if (currentFood != null) {
            builder.append("?brandId=" + currentFood.foodId);
        }
        return addCommonParams(builder.toString());
    }

    public static String getAboutUrl() {
        return addCommonParams(getWebHost() + "/wap/");
    }

    /**
     * "en" and "zh-tw" pick their own pages; any other value, null included, gives the default
     * page.
     */
    public static String getFAQUrl(String language) {
        if ("en".equals(language)) {
            return addCommonParams(getWebHost() + "/app/skill_en.html");
        } else if ("zh-tw".equals(language)) {
            return addCommonParams(getWebHost() + "/app/skill_zh_TW.html");
        } else {
            return addCommonParams(getWebHost() + "/app/skill.html");
        }
    }

    /**
     * The only builder here that returns its URL without the common parameters.
     */
    public static String getDownloadQrcodeUrl() {
        return getWebHost() + "/download/qrcode.do";
    }

    public static String getUserProtocolUrl(String language) {
        if ("en".equals(language)) {
            return addCommonParams(getWebHost() + "/app/agreement_en.html");
        } else if ("zh-tw".equals(language)) {
            return addCommonParams(getWebHost() + "/app/agreement_zh_TW.html");
        } else {
            return addCommonParams(getWebHost() + "/app/agreement.html");
        }
    }

    /**
     * All four values are appended as they are; shareFrom is expected to be one of the SHARE_FROM
     * codes.
     */
    public static String getHealthRankWebUrl(long uid, long utcStartTime, long petId, int shareFrom) {
        StringBuilder builder = new StringBuilder();
        builder.append(getWebHost()).append("/device/healthRank.do?uid=").append(uid)
                .append("&rankDate=").append(utcStartTime)
                .append("&petId=").append(petId)
                .append("&petShareFrom=").append(shareFrom);
        return addCommonParams(builder.toString());
    }

    /**
     * inviteCode is appended without encoding.
     */
    public static String getAccountAppealWebUrl(long uid, String inviteCode) {
        StringBuilder builder = new StringBuilder();
        builder.append(getWebHost()).append("/appeal/index.do?uid=")
                .append(uid)
                .append("&code=")
                .append(inviteCode);
        return addCommonParams(builder.toString());
    }

    /**
     * Adds petShareFrom with "&" or "?" depending on whether the URL already has a query, then the
     * common parameters; e.g. "...a.html?x=1" with 4 gives "...a.html?x=1&petShareFrom=4" before
     * addCommonParams runs.
     */
    public static String getShareFromUrl(String url, int shareFrom) {
        if (url == null) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            if (url.contains("?")) {
                builder.append(url).append("&petShareFrom=").append(shareFrom);
            } else {
                builder.append(url).append("?petShareFrom=").append(shareFrom);
            }
            return addCommonParams(builder.toString());
        }
    }
}
