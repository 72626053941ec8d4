/*
 * Identifies a device by id, name and online status, and the constants name status values 2 and 3.
 * Equality and hashing depend on id alone.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;

public class LiuliuInfo implements Serializable {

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

		LiuliuInfo liuliuInfo = (LiuliuInfo) o;

		// A null id on this object throws NullPointerException here.
		return id.equals(liuliuInfo.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
