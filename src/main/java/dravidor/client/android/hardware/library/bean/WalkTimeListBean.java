/*
 * Wraps a list of WalkTimeBean date and walk-time pairs.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 * 遛遛一天的时间集合
 */

public class WalkTimeListBean {
    public List<WalkTimeBean> walkTimes;
}
