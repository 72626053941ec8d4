/*
 * Holds a pet health summary: food intake, calorie figures, step count and rank, sleep durations,
 * the current food and an update time.
 */
package dravidor.client.android.hardware.library.bean;

public class HealthManageBean {

	public int foodWeight; // 每日食物摄入量
	public int normalCost;
	public int currCost;
	public int sportsCost; // 消耗卡路里
	public int step; // 当前步数
	public int rank; // 宠物走步排名
	public PetFoodBean food;
	public long deepSleep;
	public long shallowSleep;
	public BowlCurrentFoodBean currentFood;
	public long currSleep;
	public long updateTime;

}
