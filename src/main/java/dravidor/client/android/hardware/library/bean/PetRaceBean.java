/*
 * Holds a pet race entry with an id, name and icon, and is Serializable with a fixed version id.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;

public class PetRaceBean implements Serializable {

	private static final long serialVersionUID = -4136781851754139288L;

	public int id;
	public String name;
	public String icon;
}
