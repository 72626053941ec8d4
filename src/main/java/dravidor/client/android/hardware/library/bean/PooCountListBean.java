/*
 * Wraps a list of PooCountBean date-and-count entries in one public field.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 * 便便数量列表
 */

public class PooCountListBean {
    public List<PooCountBean> poos;
}
