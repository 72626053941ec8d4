/*
 * Pairs a long date with an int walk time.
 */
package dravidor.client.android.hardware.library.bean;

/**
 * 遛遛一天的时间
 */

public class WalkTimeBean {
    public long date;
    public int walkTime;
}
