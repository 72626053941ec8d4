/*
 * One payment option: icon and name strings, an integer type id and a description.
 */
package dravidor.client.android.hardware.library.http.bean;

public class PayMethodBean {
    public String icon;
    public String name;
    public int typeId;
    public String desc;
}
