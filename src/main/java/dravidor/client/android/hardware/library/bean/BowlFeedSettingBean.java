/*
 * Holds the up and down counts used for the bowl's add-food and reduce-food settings.
 */
package dravidor.client.android.hardware.library.bean;

public class BowlFeedSettingBean {

	public int up; //震动多少次加食
	public int down; //减食
}
