/*
 * Answers connectivity questions from the NetworkInfo given by getActiveNetworkInfo. Every public
 * method except the SIM operator lookup goes through it, and a missing ConnectivityManager or no
 * active network counts as offline.
 */
package callara.client.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // The network must be connected, not just active, so a network that is still connecting
        // gives false.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * "WIFI", "2G", "3G", "4G", "5G", "MOBILE" (other mobile), or "NONE" when offline.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Any connected network other than Wi-Fi reaches this switch on its subtype, so a subtype
        // none of the cases name, such as NETWORK_TYPE_UNKNOWN, gives "MOBILE".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                // An EDGE link has subtype NETWORK_TYPE_EDGE and returns "2G"; HSPA+
                // (NETWORK_TYPE_HSPAP) falls in the next group and returns "3G".
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case 20: // TelephonyManager.NETWORK_TYPE_NR (API 29)
                return "5G";
            default:
                return "MOBILE";
        }
    }

    /**
     * Name of the SIM's operator, "" when there is none.
     */
    public static String getSimOperatorInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getSimOperatorName();
        // A missing TelephonyManager and a null name both end as "", so callers can use the result
        // without a null check.
        return name == null ? "" : name;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is deprecated on newer APIs, hence the suppression; it returns null
        // when no network is active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
