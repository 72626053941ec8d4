/*
 * Holds one pet weight reading with the time it was recorded.
 */
package dravidor.client.android.hardware.library.bean;

public class BowlPetWeightBean {
	public float weight;
	public long time;


}
