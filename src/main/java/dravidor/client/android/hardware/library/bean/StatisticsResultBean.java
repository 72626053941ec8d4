/*
 * Holds a single int status value, with no behavior.
 */
package dravidor.client.android.hardware.library.bean;

public class StatisticsResultBean {
    public int status;
}
