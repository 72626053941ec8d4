package dravidor.client.android.hardware.library.bean;

/**
 * One pet event entry.
 */
public class PetEventBean {

	public long id;
	public String color;
	public String content;
	public String icon;
	public String image;
	public String name;

}
