/*
 * Holds a single int time value in a public field, with no behavior.
 */
package dravidor.client.android.hardware.library.bean;

/**
 * 便便时间
 */

public class PooTimeBean {
    public int time;

}
