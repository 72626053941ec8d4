/*
 * A per-day status code; PetHealthStatusListBean reuses it for health entries.
 */
package dravidor.client.android.hardware.library.http.bean;

public class LocationStatusBean {
    public long day;

    public int status;
}
