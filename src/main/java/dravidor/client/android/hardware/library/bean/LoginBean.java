/*
 * Holds a login result: the user, session id, server time, a bind-phone flag and the service host
 * URLs.
 */
package dravidor.client.android.hardware.library.bean;

public class LoginBean {

	public UserBean user;
	public String sessionId;
	public long sysTime;
	public int isBindPhone;

	public HostsBean urls;
}
