/*
 * Holds two intervals for walk data: an initial interval and an upload interval.
 */
package dravidor.client.android.hardware.library.bean;

public class HardwareWalkTimeIntervalBean {

	public int timeInterval; //初始化时间间隔
	public int uploadTimeInterval; //上传间隔（间隔为0时，则为无间隔）
}
