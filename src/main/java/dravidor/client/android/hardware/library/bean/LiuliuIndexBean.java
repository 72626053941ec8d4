/*
 * Holds daily index data: a mood status, a step count, a walk time and a goal.
 */
package dravidor.client.android.hardware.library.bean;

public class LiuliuIndexBean {

    public MoodStatusBean moodStatus;
    public int step;
    public int walkTime; // 分钟数
    public int goal;
}
