/*
 * Holds a mood rating as a star count with a description.
 */
package dravidor.client.android.hardware.library.bean;

public class MoodStatusBean {

    public int star;
    public String desc;

}
