/*
 * Turns a packed locations string into TrackLocationBean objects. Entries are separated by "|" and
 * their fields by commas, in the order longitude, latitude, time. A null or empty string, or one
 * with no usable entry, yields an empty list, never null.
 */
package dravidor.client.android.hardware.library.http.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.library.bean.TrackLocationBean;

public class LocationsBean {
    private String locations;

    public List<TrackLocationBean> getTrackLocationList() {
        List<TrackLocationBean> list = new ArrayList<>();
        if (!TextUtils.isEmpty(locations)) {
            // The pipe is escaped because split takes a regular expression.
            String[] beans = locations.split("\\|");
            for (String bean : beans) {
                String[] field = bean.split(",");
                // Entries with fewer than three fields are dropped, and fields beyond the third
                // are ignored.
                if (field.length >= 3) {
                    try {
                        long lng = Long.parseLong(field[0]);
                        long lat = Long.parseLong(field[1]);
                        long time = Long.parseLong(field[2]);
                        // Note the swap: latitude goes first here. For example,
                        // "116397000,39908000,1000" gives lat 39.908, lng 116.397, time 1000. A
                        // non-numeric field skips only that entry.
                        list.add(new TrackLocationBean(lat / 1000000d, lng / 1000000d, time));
                    } catch (NumberFormatException e) {
                        // skip malformed entries
                    }
                }
            }
        }
        return list;
    }
}
