/*
 * Groups a month's per-day intake entries together with that month's total intake.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

// {"info":[{"id":123456,"time":1412841600000,"consumption":389}]
public class BowlDailyInfoListBean {
	public List<BowlDailyInfoBean> info; // 月份排序从前向后
	public int totalConsumption; // 月总摄入量
}
