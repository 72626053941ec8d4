/*
 * Identifies a bowl by id, name and online status, and the ONLINE_STATUS constants name status
 * values 2 and 3. Equality and hashing use only id, so two instances with the same id match in
 * sets and maps.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;

public class BowlInfo implements Serializable {

	private static final long serialVersionUID = -7715747328494415461L;

	//绑定状态; 2：绑定 3：解绑
	public static final int ONLINE_STATUS_BIND = 2;
	public static final int ONLINE_STATUS_UNBIND = 3;

	public String id;
	public String name;
	public int onlineStatus;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BowlInfo bowlInfo = (BowlInfo) o;

		// id must not be null here; a null id on this object throws NullPointerException.
		return id.equals(bowlInfo.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
