/*
 * Paged step ranking: page number, the current rank and step values, and a list of StepRankBean
 * entries.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

import dravidor.client.android.hardware.library.bean.StepRankBean;

public class StepRankListBean extends BasePageBean {
    public int pageNum;
    public int currentRank;
    public int currentStep;
    public List<StepRankBean> ranks;
}
