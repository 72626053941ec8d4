/*
 * Holds a temperature string and an int walkIndex value.
 */
package dravidor.client.android.hardware.library.bean;

/**
 * 天气的详细信息
 */

public class WeathInfoBean {

    public String temperature;
    public int walkIndex;
}
