/*
 * Holds a coordinate pair with an address. The getters return lat and lng exactly as stored, with
 * no conversion.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;

public class LocationBean implements Serializable {

	private static final long serialVersionUID = -1250585289942743094L;

	public double lat;
	public double lng;
	public String address;

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
