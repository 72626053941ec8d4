/*
 * Describes food stock: the current food, a normal range as text, a buy URL, an int notice flag
 * and the stored-food figures.
 */
package dravidor.client.android.hardware.library.bean;

public class BowlFoodStoreBean {
	public BowlCurrentFoodBean currentFood;
	public String normalRange;
	public String buyUrl;
	public int isNotice;
	public BowlStoreInfoBean storeInfo;
}
