/*
 * Holds one business's details for display and serialization. The collect flag is kept as an int
 * and reached through boolean helpers. Coordinates are stored as long values and scaled by one
 * million when read.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.io.Serializable;
import java.util.List;

public class BusinessInfoBean implements Serializable {
    private static final long serialVersionUID = 4118688900189576462L;
    public long id;
    public String name;
    public String icon;
    public String address;
    public String tel;
    public String openTime;
    public List<String> images;
    public String introduce;
    /**
     * Only the value 1 counts as collected; 0, 2 or any other value reads as not collected.
     */
    public int isCollect;
    public long lng;//经度
    public long lat;//纬度

    public boolean isCollect() {
        return isCollect == 1;
    }

    /**
     * Toggling a value of 2 reads as not collected, so it sets 1.
     */
    public void toggleCollect() {
        if (isCollect()) {
            setCollect(false);
        } else {
            setCollect(true);
        }
    }

    public void setCollect(boolean collect) {
        if (collect) {
            isCollect = 1;
        } else {
            isCollect = 0;
        }
    }

    public double getLat() {
        // The division is done in float before widening to double, so 39904200 gives about
        // 39.9042, within float precision.
        return lat / 1000000F;
    }

    public double getLng() {
        return lng / 1000000F;
    }
}
