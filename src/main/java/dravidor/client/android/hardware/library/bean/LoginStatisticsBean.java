package dravidor.client.android.hardware.library.bean;

/**
 * 登录次数
 */
public class LoginStatisticsBean {

	public int code = 10001; // 默认10001，留用
	public int appId; // 默认500
	public String openUuid; // 用户的yourcam
	public long uid; // 可空
	public long ycid; // 可空
	public long cityId; // 可空
	public int appVersion; // app versionCode
	public int plat; // 安卓1 ，ios2
	public int packetId; // 默认1
	public String deviceName;
	public String carrier;
	public String net;
	public String imsi;
	public String mac;
	public String osVersion;
	public String language;
	public String dpi;

}
