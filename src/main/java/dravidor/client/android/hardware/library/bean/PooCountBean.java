/*
 * Plain data holder pairing a long date value with an int count, with public unvalidated fields.
 */
package dravidor.client.android.hardware.library.bean;

/**
 * 便便数量
 */

public class PooCountBean {
    public long date;
    public int count;
}
