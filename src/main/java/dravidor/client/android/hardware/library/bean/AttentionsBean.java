/*
 * Holds a list of AttentionBean entries in one field, and is Serializable with a fixed version id.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;
import java.util.List;

public class AttentionsBean implements Serializable {

	private static final long serialVersionUID = 663856530673471301L;

	public List<AttentionBean> attentions;

}
