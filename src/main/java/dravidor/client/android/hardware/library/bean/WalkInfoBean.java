/*
 * Public-field snapshot of steps, goal, walk time, time groups, current food, rank and a feeding
 * value.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 * 遛遛相关的信息
 */

public class WalkInfoBean {
    public int step;
    public int goal;
    public int walkTime;
    public List<PooTimeListBean> poos;
    public BowlCurrentFoodBean currentFood;
    public int currentRank;
    public int normalFeeding;
}
