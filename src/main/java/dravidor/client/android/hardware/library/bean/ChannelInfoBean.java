/*
 * Describes a distribution channel by its code, name and added time, plus three boolean feature
 * switches.
 */
package dravidor.client.android.hardware.library.bean;

public class ChannelInfoBean {

	public int channelCode; // 渠道号
	public String channelName; // 渠道名
	public long addedTime; // 添加时间，单位：分钟
	public boolean isInstallPatch;//是否安装补丁
	public boolean isIgnoreWebViewSSL;//WebView的SSL错误仍然取消加载，不再忽略
	public boolean isCheckDevice;//是否检查设备信息
}
