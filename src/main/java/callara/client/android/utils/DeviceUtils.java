/*
 * Reads device facts from Build, system services and network interfaces without keeping state.
 * Lookups that can fail or lack permission give "" rather than throwing. All brand checks share
 * isBrand, which looks for a lowercase substring in either Build.BRAND or Build.MANUFACTURER.
 */
package callara.client.android.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Model name, e.g. "MI 8".
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Manufacturer name, e.g. "Xiaomi".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER;
    }

    /**
     * Wall-clock time of the last boot, in milliseconds.
     */
    public static long getBootTime() {
        // Subtracting the time since boot, which includes deep sleep, from the current wall clock
        // gives the boot instant; if the user changes the clock, the result shifts with it.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Subscriber id of the SIM; "" when unavailable or not permitted.
     */
    @SuppressWarnings("MissingPermission")
    public static String getIMSI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (RuntimeException e) {
            // A SecurityException for a missing phone-state permission is a RuntimeException, so
            // it lands here and gives "".
            return "";
        }
    }

    /**
     * Language code of the current locale, e.g. "zh".
     */
    public static String getLanguage(Context context) {
        return AndroidUtils.getLanguage(context).getLanguage();
    }

    /**
     * Wi-Fi MAC address as "AA:BB:CC:DD:EE:FF"; "" when unavailable.
     */
    public static String getMac(Context context) {
        try {
            // Only the interface named wlan0 counts; other interfaces, and interfaces with no or
            // an empty hardware address, are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = ni.getHardwareAddress();
                if ("wlan0".equalsIgnoreCase(ni.getName()) && address != null && address.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : address) {
                        // Each byte gives two hex digits and a colon; %X prints a negative byte as
                        // its unsigned value, so 0xAB gives "AB:".
                        sb.append(String.format(Locale.US, "%02X:", b));
                    }
                    // Cutting the last character drops the trailing colon: six bytes build 18
                    // characters and 17 are returned.
                    return sb.substring(0, sb.length() - 1);
                }
            }
        } catch (Exception e) {
            // no interface information
        }
        return "";
    }

    public static boolean isOpenGPS(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isXiaomiBrand() {
        return isBrand("xiaomi");
    }

    public static boolean isHuaweiBrand() {
        return isBrand("huawei") || isBrand("honor");
    }

    public static boolean isLenovoBrand() {
        return isBrand("lenovo");
    }

    public static boolean isVivoBrand() {
        return isBrand("vivo");
    }

    public static boolean isCoolpadBrand() {
        return isBrand("coolpad") || isBrand("yulong");
    }

    public static boolean isSamsungBrand() {
        return isBrand("samsung");
    }

    public static boolean isSmartisanBrand(Context context) {
        return isBrand("smartisan");
    }

    public static boolean isMeizuBrand() {
        return isBrand("meizu");
    }

    public static boolean isOppoBrand() {
        return isBrand("oppo");
    }

    private static boolean isBrand(String name) {
        return contains(Build.BRAND, name) || contains(Build.MANUFACTURER, name);
    }

    private static boolean contains(String value, String name) {
        // Lowercasing with Locale.US keeps the match independent of the device language, and the
        // substring test lets "honor" match "HONOR" or a longer value that contains it.
        return value != null && value.toLowerCase(Locale.US).contains(name);
    }
}
