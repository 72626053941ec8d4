package dravidor.client.android.hardware.library.bean;

import java.util.List;

// "normalRange":"120~180","userRange":"150~200","recommendRange":"100~160","start": 1407771600000,"end": 0,"statistics":[{//每天的数据}]
public class BowlDailyStatisticListBean {
	public String normalRange;
	public String userRange;
	public String recommendRange;
	/**
	 * start and end are long, so millisecond timestamps like the sample value fit in them.
	 */
	public long start;
	public long end;
	public List<BowlDailyStatisticsBean> statistics;
}
