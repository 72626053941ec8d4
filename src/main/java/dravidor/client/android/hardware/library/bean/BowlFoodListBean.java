/*
 * Pairs the current food with a list of food brands, and each brand carries its own list of food
 * types.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

public class BowlFoodListBean {
	public BowlCurrentFoodBean currentFood;
	public List<BowlFoodBrandBean> foodList;
}
