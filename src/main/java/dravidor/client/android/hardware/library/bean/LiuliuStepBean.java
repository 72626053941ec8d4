/*
 * Holds one step sample: a time within the day and its step count.
 */
package dravidor.client.android.hardware.library.bean;

public class LiuliuStepBean {

    public long time; // 从一天的0点算，不是当前时间
    public int step;

}
