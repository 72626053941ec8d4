/*
 * Holds one day's intake record for a bowl: an id, the consumption amount, the day's timestamp and
 * a selection flag.
 */
package dravidor.client.android.hardware.library.bean;

public class BowlDailyInfoBean {

	public long id;
	public int consumption;
	public long time; //00:00:00的时间截
	public boolean hasSelect;

}
