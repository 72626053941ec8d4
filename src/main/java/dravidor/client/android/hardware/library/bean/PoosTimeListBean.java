/*
 * Pairs a list of PooTimeListBean groups with a separate int walkTime value.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 * 遛遛和便便的时间
 */

public class PoosTimeListBean {
    public List<PooTimeListBean> poos;
    public int walkTime;

}
