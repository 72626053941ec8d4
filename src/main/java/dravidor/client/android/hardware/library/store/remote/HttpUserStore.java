/*
 * Declares the client's account calls as an interface with no bodies: login, single sign-on,
 * registration, logout, profile reads and edits, push-token upload, password reset and account
 * binding. Every method takes a String marked @ProtocolTag first and carries
 * @ProtocolClazz(UserHttpProtocol.class). The other annotations record, call by call, the wire
 * name of each argument, whether the call uses the Login host, which FYPB type it uses, and
 * whether it falls under the "update" method. When editing, the @ProtocolParam name is what the
 * annotations record for an argument, not the Java parameter name.
 */
package dravidor.client.android.hardware.library.store.remote;

import callara.client.android.exception.ClientException;

import org.json.JSONObject;

import dravidor.client.android.hardware.library.bean.IdBean;
import dravidor.client.android.hardware.library.bean.LoginBean;
import dravidor.client.android.hardware.library.bean.UserInfoBean;
import dravidor.client.android.hardware.library.http.HttpProtocolFactory;
import dravidor.client.android.hardware.library.http.protocol.UserHttpProtocol;
import dravidor.client.android.hardware.library.store.remote.core.LoginReq;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolClazz;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolHost;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolLoginReqParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolMethod;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolRegisterReqParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolTag;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolType;
import dravidor.client.android.hardware.library.store.remote.core.RegisterReq;

public interface HttpUserStore {

	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolHost(HttpProtocolFactory.Host.Login)
	@ProtocolType(HttpProtocolFactory.FYPBType.Login)
	public LoginBean login(@ProtocolTag String tag,@ProtocolLoginReqParam LoginReq req,@ProtocolParam(name = "loginType") int loginType,
			@ProtocolParam(name = "sysVer") String sysVer,
			@ProtocolParam(name = "sysMac") String sysMac,
			@ProtocolParam(name = "sysModel") String sysModel,
			@ProtocolParam(name = "deviceMac") String deviceMac,
			@ProtocolParam(name = "deviceInfo") JSONObject deviceInfo) throws ClientException;

	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolHost(HttpProtocolFactory.Host.Login)
	public boolean logout(@ProtocolTag String tag) throws ClientException;

	/**
	 * Has the same parameters and annotations as login, so the two differ only in method name. A
	 * change to login's device parameters is not mirrored here automatically.
	 */
	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolHost(HttpProtocolFactory.Host.Login)
	@ProtocolType(HttpProtocolFactory.FYPBType.Login)
	public LoginBean ssoLogin(@ProtocolTag String tag,@ProtocolLoginReqParam LoginReq req,@ProtocolParam(name = "loginType") int loginType,
			@ProtocolParam(name = "sysVer") String sysVer,
			@ProtocolParam(name = "sysMac") String sysMac,
			@ProtocolParam(name = "sysModel") String sysModel,
			@ProtocolParam(name = "deviceMac") String deviceMac,
			@ProtocolParam(name = "deviceInfo") JSONObject deviceInfo) throws ClientException;

	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolHost(HttpProtocolFactory.Host.Login)
	@ProtocolType(HttpProtocolFactory.FYPBType.Register)
	public LoginBean register(@ProtocolTag String tag, @ProtocolRegisterReqParam RegisterReq req, 
			@ProtocolParam(name = "thirdName") String thirdName,
			@ProtocolParam(name = "nickName") String nickName,
			@ProtocolParam(name = "icon") String icon,
			@ProtocolParam(name = "gender") int gender,
			@ProtocolParam(name = "city") int city,
			@ProtocolParam(name = "sysVer") String sysVer,
			@ProtocolParam(name = "sysMac") String sysMac,
			@ProtocolParam(name = "sysModel") String sysModel,
			@ProtocolParam(name = "deviceMac") String deviceMac,
			@ProtocolParam(name = "deviceInfo") JSONObject deviceInfo,
			@ProtocolParam(name = "lat") long latitude,
			@ProtocolParam(name = "lng") long longitude,
			@ProtocolParam(name = "address") String address)
					throws ClientException;
	@ProtocolClazz(UserHttpProtocol.class)
	public UserInfoBean getUserInfo(@ProtocolTag String tag,@ProtocolParam(name = "uid") long id) throws ClientException;

	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolMethod("update")
	public boolean updateAvatar(@ProtocolTag String tag,@ProtocolParam(name = "icon") String icon) throws ClientException;

	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolMethod("update")
	public boolean updateNickName(@ProtocolTag String tag,@ProtocolParam(name = "nickName") String nickName) throws ClientException;

	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolMethod("update")
	public boolean updateAge(@ProtocolTag String tag,@ProtocolParam(name = "birthday") String birthday) throws ClientException;

	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolMethod("update")
	public boolean updateGender(@ProtocolTag String tag,@ProtocolParam(name = "gender") int gender) throws ClientException;

	/**
	 * Sends nickName, icon and gender together under the same update method. icon is the only
	 * parameter in this interface marked autoFilter = true.
	 */
	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolMethod("update")
	public boolean updateAccountInfo(@ProtocolTag String tag,@ProtocolParam(name = "nickName") String nickName,
			@ProtocolParam(name= "icon", autoFilter = true) String icon,
			@ProtocolParam(name = "gender") int gender) throws ClientException;

	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolMethod("update")
	public boolean updateCity(@ProtocolTag String tag,@ProtocolParam(name = "city") int city) throws ClientException;

	@ProtocolClazz(UserHttpProtocol.class)
	public boolean updatePushToken(@ProtocolTag String tag, @ProtocolParam(name = "token") String token, @ProtocolParam(name = "type") int type) throws ClientException;

	/**
	 * Uses the Login host but no FYPB type. mobile, password, verifyCode, countryCode and type are
	 * all sent as named parameters.
	 */
	@ProtocolClazz(UserHttpProtocol.class)
	@ProtocolHost(HttpProtocolFactory.Host.Login)
	public boolean resetPassword(@ProtocolTag String tag, @ProtocolParam(name = "mobile") String mobile, @ProtocolParam(name = "password") String password, 
			@ProtocolParam(name = "verifyCode") String verifyCode, @ProtocolParam(name = "countryCode") String countryCode, @ProtocolParam(name = "type") int type) throws ClientException;
	
	@ProtocolClazz(UserHttpProtocol.class)
	public IdBean accountBind(@ProtocolTag String tag, @ProtocolParam(name = "type") int type, @ProtocolParam(name = "account") String account,
			@ProtocolParam(name = "verifyCode") String verifyCode, @ProtocolParam(name = "password") String password,
			@ProtocolParam(name = "thirdName") String thirdName, @ProtocolParam(name = "token") String token,
			@ProtocolParam(name = "expireTime") long expireTime, @ProtocolParam(name = "countryCode") String countryCode) throws ClientException;
	
}
