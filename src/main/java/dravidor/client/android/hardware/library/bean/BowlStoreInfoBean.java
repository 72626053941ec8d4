/*
 * Holds food store figures: a total, an eat amount, a food name and ret, matching the sample JSON
 * on the class.
 */
package dravidor.client.android.hardware.library.bean;

//storeInfo": {"total":1252,"eat":125,"foodName":"","ret":125}
public class BowlStoreInfoBean {
	public int total;
	public int eat;
	public String foodName;
	public int ret;
}
