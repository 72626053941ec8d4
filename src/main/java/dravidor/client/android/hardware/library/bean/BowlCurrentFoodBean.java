/*
 * Names the food currently set for a bowl by its type, id and display name, as in the sample JSON
 * on the class.
 */
package dravidor.client.android.hardware.library.bean;

//"currentFood": { "foodType": 0,"foodId":0,"foodName":"" }
public class BowlCurrentFoodBean {
	public int foodType;
	public int foodId;
	public String foodName;
}
