/*
 * Holds a version check result: the version string, download URL, prompt title and text, and the
 * flag and openType codes.
 */
package dravidor.client.android.hardware.library.bean;

public class CheckVersionBean {

	/*
	 * flag:0有最新版本/1客户端比服务器版本高/2服务器版本和客户端版本一致
	 * openType:1可更新可略过/2无略过，必须更新
	 */
	public String version;
	public String url;
	public String title;
	public String content;
	public int flag;
	public int openType;
	
}
