/*
 * Holds one device's id, name, power state, battery level, bind status, MAC and last heartbeat
 * string.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;

public class DeviceInfoBean implements Serializable {

	private static final long serialVersionUID = -2450226946734317997L;

	public String id;
	public String name;
	/**
	 * 0--未开 1--已开
	 */
	public int onoff;
	/**
	 * 电量(百分数) 如：99
	 */
	public int electricity;
	/**
	 * 绑定状态; 2：绑定 3：解绑
	 */
	public int onlineStatus;
	public String mac;
	/**
	 * 最后心跳包时间
	 */
	public String lasetFlux;

	/**
	 * Sets onoff to 0 and onlineStatus to 2, the bound value in the field notes, so the device
	 * reads as switched off but still bound.
	 */
	public void deviceOff() {
		this.onoff = 0;
		this.onlineStatus = 2;
	}
}
