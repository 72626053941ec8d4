/*
 * Carries one ad record: an id, a placement type, an open type, image and redirect URLs, and text
 * content. The three ADS_TYPE constants name placement values.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;

public class AdBean implements Serializable {

	private static final long serialVersionUID = -7352346564268639269L;

	public static final int ADS_TYPE_INDEX = 1;
	public static final int ADS_TYPE_DRAVIDOR_BOWL = 10;
	public static final int ADS_TYPE_DRAVIDOR_HOME = 203;

	public long id;
	public int placeType;
	public int openType;
	public String imageUrl;
	public String redirectUrl;
	public String content;
}
