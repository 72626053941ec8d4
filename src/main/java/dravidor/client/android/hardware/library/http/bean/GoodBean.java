/*
 * One purchasable good: an integer id, description text and a float price.
 */
package dravidor.client.android.hardware.library.http.bean;

public class GoodBean {
    public int goodId;
    public String desc;
    public float price;

}
