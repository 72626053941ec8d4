/*
 * Holds a coordinate pair with a time and converts each degree value to a long in millionths of a
 * degree.
 */
package dravidor.client.android.hardware.library.location;

public class ClientLatLng {

    public long time;

    public double latitude;
    public double longitude;

    /**
     * 单位：微度（
     * 度 * 1E6）
     */
    public long getLongLat() {
        // The cast truncates toward zero: 12.3456789 becomes 12345678, and -0.0000015 becomes -1.
        return (long) (latitude * 1E6);
    }

    /**
     * 单位：微度（度 * 1E6）
     */
    public long getLongLng() {
        return (long) (longitude * 1E6);
    }

}
