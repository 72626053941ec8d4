/*
 * Holds one food type entry as an int id with its display name.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;

public class BowlFoodTypeBean implements Serializable {
	public int id;
	public String name;
}
