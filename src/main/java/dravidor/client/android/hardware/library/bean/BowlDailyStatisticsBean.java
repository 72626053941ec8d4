/*
 * Holds one point of daily statistics: an intake amount and the day it belongs to.
 */
package dravidor.client.android.hardware.library.bean;

public class BowlDailyStatisticsBean {

	public int consumption;
	public long day;

}
