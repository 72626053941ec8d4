/*
 * Pairs a UserBean with a content string, and is Serializable with a fixed version id.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;

public class AttentionBean implements Serializable {

	private static final long serialVersionUID = 6783971181485011147L;
	
	public UserBean user;
	public String content;

}
