/*
 * Pairs a total intake figure with the bowl's current food, following the sample JSON on the
 * class.
 */
package dravidor.client.android.hardware.library.bean;

// {"totalConsumption":459,"currentFood":{"foodType":0,"foodId":0,"foodName":""}}
public class BowlDailySumBean {
	public BowlCurrentFoodBean currentFood;
	public int totalConsumption; // 月总摄入量
}
