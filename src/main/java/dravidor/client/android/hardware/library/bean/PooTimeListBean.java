/*
 * Groups a list of PooTimeBean time values under the field data.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 * 便便时间列表
 */

public class PooTimeListBean {
    public List<PooTimeBean> data;
}
