/*
 * Wraps a list of AdBean records in a single ads field.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

public class AdListBean {

	public List<AdBean> ads;

}
