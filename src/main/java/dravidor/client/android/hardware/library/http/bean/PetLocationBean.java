/*
 * One reported pet location. Latitude and longitude are long values scaled by one million, and
 * getters convert them to degrees in float precision. A status of 1 marks new data. The private
 * type code is exposed only as a text label.
 */
package dravidor.client.android.hardware.library.http.bean;

public class PetLocationBean {
    /**
     * For example, lat 31230000 reads back through getLat as about 31.23.
     */
    public long lat;
    public long lng;
    public long lastLocationTime;
    public int status;
    public int electricity;
    public String address;
    public int accuracy;
    public long petId;
    /**
     * 1:GPS 2:WIFI 3:基站
     */
    private int type;
    public int blueToothStatus;

    public boolean isNewdata() {
        return status == 1;
    }

    public double getLat() {
        return lat / 1000000f;
    }

    public double getLng() {
        return lng / 1000000f;
    }

    /**
     * Codes 1 and 2 map to "GPS" and "WIFI", 3 maps to a fixed label, and any other code,
     * including the default 0, gives an empty string.
     */
    public String getType() {
        if (type == 1) {
            return "GPS";
        } else if (type == 2) {
            return "WIFI";
        } else if (type == 3) {
            return "\u57fa\u7ad9";
        } else {
            return "";
        }
    }
}
