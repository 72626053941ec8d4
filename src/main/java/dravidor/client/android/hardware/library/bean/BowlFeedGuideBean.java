/*
 * Holds feeding guidance: a normal range kept as display text, such as "50 - 100", and an average
 * consumption.
 */
package dravidor.client.android.hardware.library.bean;

// "normalRange":"50 - 100","averageConsumption":90
public class BowlFeedGuideBean {
	public String normalRange;
	public int averageConsumption;
}
