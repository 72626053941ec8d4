/*
 * Extends StatisticsResultBean with an int ycid and a list of disabled integer codes.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 * 登录次数返回值
 */
public class LoginStatisticsResultBean extends StatisticsResultBean {

	public int ycid;
	public List<Integer> disabled;

}
