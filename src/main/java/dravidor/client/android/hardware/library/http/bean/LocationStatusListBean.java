/*
 * Wraps a list of LocationStatusBean entries under the field locationStatus.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

public class LocationStatusListBean {
    public List<LocationStatusBean> locationStatus;
}
