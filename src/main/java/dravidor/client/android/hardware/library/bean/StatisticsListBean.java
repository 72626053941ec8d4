/*
 * Batches StatisticsBean entries in datas, with its own code preset to 99999.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

public class StatisticsListBean {
    public List<StatisticsBean> datas;

    public long code = 99999;
}
