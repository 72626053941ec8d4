/*
 * Holds a single long id.
 */
package dravidor.client.android.hardware.library.bean;

public class IdBean {

	public long id;

}
