/*
 * Drives user-account operations (login, SSO login, silent re-login, registration, binding,
 * password reset, logout, profile reads and edits) by calling HttpUserStore away from the caller's
 * thread and copying the results into the local Account. Each public command builds or obtains a
 * Controller, reports through the inherited callStart, callNext, callComplete and callError, and
 * returns at once while the work runs in runToAsyncThreadWithHttp or runCommandController. The
 * login-style paths share one sequence: gather device data, hash the password, call the server,
 * build or update the Account, cache the server hosts and clock, then notify the application.
 * Single-field profile edits change the account locally first and roll back on failure.
 */
package dravidor.client.android.hardware.library.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.code.MD5;

import java.text.SimpleDateFormat;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.CityBean;
import dravidor.client.android.hardware.library.bean.IdBean;
import dravidor.client.android.hardware.library.bean.LoginBean;
import dravidor.client.android.hardware.library.bean.ProvinceBean;
import dravidor.client.android.hardware.library.bean.UserInfoBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.ControllerRunnable;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.AccountInfoChangeEvent;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.location.ClientLocationStore;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.library.store.remote.HttpUserStore;
import dravidor.client.android.hardware.library.store.remote.core.LoginReq;
import dravidor.client.android.hardware.library.store.remote.core.RegisterReq;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.sign.NativeLibUtil;

/**
 * Process-wide singleton reached only through getInstance; the private constructor keeps other
 * code from creating a second instance.
 */
public class UserController extends BaseControllers {

    /**
     * Holder idiom: the JVM initialises INSTANCE lazily and exactly once, on the first getInstance
     * call, without explicit locking.
     */
    private static class SingletonHolder {
        public static final UserController INSTANCE = new UserController();
    }

    public static UserController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private UserController() {

    }

    /**
     * Sends the push token and its type for this account; runCommandController runs the store call
     * and takes its Boolean as the command's result, and no local account state changes here.
     */
    public Controller updatePushToken(final Account account, final String token, final int type, Listener<Boolean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpUserStore.class).updatePushToken(controller.getTag(), token, type);
            }
        });
    }

    /**
     * Password or third-party login for a visitor account. The Controller is returned before the
     * request finishes. A successful call replaces the stored login account with one built from
     * the server's LoginBean and reports true.
     */
    public Controller login(final Account vistorAccount, final int loginType, final String userName, final String passWord, final String token, final long expireTime, final String countryCode, Listener<Boolean> listener) {
        final Controller controller = new Controller(vistorAccount, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    LoginBean result;
                    // Device fields sent with every login-style request; the same four values are
                    // gathered again in ssoLogin, reloginSync and register.
                    String strSysVer = "Android " + AndroidUtils.getPlatformVersion();
                    String strSysMac = BaseApplication.app.getInstallationId();
                    String strAppMac = DeviceUtils.getMac(BaseApplication.app);
                    String strPhoneModel = DeviceUtils.getDeviceModel();
                    // An empty password is sent as empty text; otherwise the lowercased password
                    // is joined with the user name before hashing, e.g. "Abc1" and "alice" give
                    // "abc1alice". The hashed value, not the clear password, is what gets stored
                    // on the Account and replayed by reloginSync.
                    String encryptPhone = (TextUtils.isEmpty(passWord) ? "" : getPassword((passWord.toLowerCase() + userName)));
                    // The literal 1 is what this class passes for a user-started login;
                    // reloginSync passes 2 in the same position.
                    result = vistorAccount.getHttpStoreManager().getStore(HttpUserStore.class).login(controller.getTag(), new LoginReq(loginType, userName, encryptPhone, token, expireTime, countryCode), 1, strSysVer, strSysMac, strPhoneModel, strAppMac, getDeviceInfoJsonObject());
                    // Order matters: the account is built and saved first, because
                    // saveLoginSetting stores the hosts against that account, and only then is the
                    // application told it is logged in.
                    Account loginAccount = saveLoginAccount(loginType, userName, encryptPhone, token, expireTime, countryCode, result);
                    saveLoginSetting(loginAccount, result);
                    // false marks a fresh login here; reloginSync passes true.
                    BaseApplication.app.login(false);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2371)));
                }
            }
        });
        return controller;
    }

    /**
     * Logs in with a single-sign-on token. The saved account gets login type 99, the server's uid
     * as user name, the SSO token in the password slot and country code "86", which is exactly
     * what reloginSync needs to replay the token. Unlike login, the reported value is whether the
     * server says a phone is bound (isBindPhone == 1).
     */
    public Controller ssoLogin(final Account vistorAccount, final String ssoToken, Listener<Boolean> listener) {
        final Controller controller = new Controller(vistorAccount, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    LoginBean result;
                    String strSysVer = "Android " + AndroidUtils.getPlatformVersion();
                    String strSysMac = BaseApplication.app.getInstallationId();
                    String strAppMac = DeviceUtils.getMac(BaseApplication.app);
                    String strPhoneModel = DeviceUtils.getDeviceModel();
                    result = vistorAccount.getHttpStoreManager().getStore(HttpUserStore.class).ssoLogin(controller.getTag(), new LoginReq(ssoToken), 1,
                            strSysVer, strSysMac, strPhoneModel, strAppMac, getDeviceInfoJsonObject());
                    Account loginAccount = saveLoginAccount(99, String.valueOf(result.user.uid), ssoToken, "", 0, "86", result);
                    saveLoginSetting(loginAccount, result);
                    BaseApplication.app.login(false);
                    callNext(controller, result.isBindPhone == 1);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2371)));
                }
            }
        });
        return controller;
    }

    /**
     * Blocking re-login that refreshes the session key of an existing account from its stored
     * credentials; it runs on the caller's thread, so it belongs off the main thread, and it
     * throws ClientException instead of reporting through a Controller. Unlike login it updates
     * the passed Account in place rather than creating a new one.
     */
    public void reloginSync(final Account loginAccount) throws ClientException {
        LogUtils.d("Petstar_Auth", "开始更换SessionKey");
        LoginBean result;
        String strSysVer = "Android " + AndroidUtils.getPlatformVersion();
        String strSysMac = BaseApplication.app.getInstallationId();
        String strAppMac = DeviceUtils.getMac(BaseApplication.app);
        String strPhoneModel = DeviceUtils.getDeviceModel();
        // Type 99 marks an account saved by ssoLogin, whose password field holds the SSO token;
        // every other type replays the stored user name, hashed password, third-party token,
        // expiry and country code.
        if (loginAccount.getLoginType() == 99) {
            // No Controller exists here, so the current time in milliseconds serves as the request
            // tag.
            result = loginAccount.getHttpStoreManager().getStore(HttpUserStore.class).ssoLogin(String.valueOf(System.currentTimeMillis()), new LoginReq(loginAccount.getPassword()), 2,
                    strSysVer, strSysMac, strPhoneModel, strAppMac, getDeviceInfoJsonObject());
        } else {
            result = loginAccount.getHttpStoreManager().getStore(HttpUserStore.class).login(String.valueOf(System.currentTimeMillis()), new LoginReq(loginAccount.getLoginType(), loginAccount.getUserName(),
                            loginAccount.getPassword(), loginAccount.getThirdToken(), loginAccount.getThirdExpireTime(), loginAccount.getCountryCode()), 2,
                    strSysVer, strSysMac, strPhoneModel, strAppMac, getDeviceInfoJsonObject());
        }
        // The new session key and profile fields are written before the host cache and clock, then
        // the application is told with true that this was a re-login.
        updateLoginAccount(loginAccount, result);
        saveLoginSetting(loginAccount, result);
        LogUtils.d("Petstar_Auth", "SessionKey更换成功");
        BaseApplication.app.login(true);
    }

    /**
     * Only tells the server; this method itself clears no local account data.
     */
    public Controller logout(final Account account, Listener<Boolean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpUserStore.class).logout(controller.getTag());
            }
        });
    }

    /**
     * Creates an account and logs straight into it, following the same save order as login, and
     * reports the whole LoginBean rather than a flag. The device's last known location, if any, is
     * sent along.
     */
    public Controller register(final Account vistorAccount, final int registerType, final String userName, final String passWord, final String token,
                               final long expireTime, final String thirdName, final String verifyCode, final String countryCode, final String nickName, final String photoUrl, final int gender, final int city, Listener<LoginBean> listener) {
        final Controller registerController = new Controller(vistorAccount, listener);
        callStart(registerController);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    LoginBean result;
                    // With no last location, lat, lng and address stay at 0, 0 and empty text.
                    ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                    // Coordinates are sent as integer micro-degrees, truncated toward zero by the
                    // long cast: latitude 31.25 becomes 31250000, and -0.0000015 becomes -1.
                    long lat = (clientLocation == null ? 0 : (long) (clientLocation.latitude * 1000000));
                    long lng = (clientLocation == null ? 0 : (long) (clientLocation.longitude * 1000000));
                    // A city of 0 or more is used as given; a negative one falls back to the
                    // location's cityId, or 0 with no location, e.g. city -1 with a location
                    // cityId of 5 sends 5.
                    int cityId = (city >= 0 ? city : (clientLocation == null ? 0 : clientLocation.cityId));
                    String addr = (clientLocation == null ? "" : clientLocation.toString());
                    String strSysVer = "Android " + AndroidUtils.getPlatformVersion();
                    String strSysMac = BaseApplication.app.getInstallationId();
                    String strAppMac = DeviceUtils.getMac(BaseApplication.app);
                    String strPhoneModel = DeviceUtils.getDeviceModel();
                    String encryptPhone = (TextUtils.isEmpty(passWord) ? "" : getPassword((passWord.toLowerCase() + userName)));
                    result = vistorAccount.getHttpStoreManager().getStore(HttpUserStore.class).register(registerController.getTag(), new RegisterReq(registerType, userName, encryptPhone, token, expireTime, verifyCode, countryCode), thirdName,
                            nickName, photoUrl, gender, cityId, strSysVer, strSysMac, strPhoneModel, strAppMac, getDeviceInfoJsonObject(), lat, lng, addr);
                    Account loginAccount = saveLoginAccount(registerType, userName, encryptPhone, token, expireTime, countryCode, result);
                    saveLoginSetting(loginAccount, result);
                    BaseApplication.app.login(false);
                    callNext(registerController, result);
                    callComplete(registerController);
                } catch (ClientException e) {
                    callError(registerController, e);
                } catch (Exception e) {
                    callError(registerController, new ClientException(PetStringUtil.getString(R.string.pet_text_2376)));
                }
            }
        });
        return registerController;
    }

    /**
     * Binds another credential to the current account, hashing the password joined with
     * oauthAccount just as login joins it with the user name. The trailing string resource is
     * handed to runCommandController together with the runnable.
     */
    public Controller accountBind(final Account account, final int type, final String oauthAccount, final String verifyCode, final String passWord, final String thirdName, final String token, final long expireTime, final String countryCode, Listener<IdBean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<IdBean>() {
            @Override
            public IdBean run(Controller controller) {
                String encryptPhone = (TextUtils.isEmpty(passWord) ? "" : getPassword((passWord.toLowerCase() + oauthAccount)));
                return account.getHttpStoreManager().getStore(HttpUserStore.class).accountBind(controller.getTag(), type, oauthAccount, verifyCode, encryptPhone, thirdName, token, expireTime, countryCode);
            }

            // The base onPostRun runs first; then, only for bind type 1, the account is marked as
            // phone-bound and persisted, so other bind types leave that flag as it was.
            @Override
            public void onPostRun(Controller controller, IdBean result) {
                super.onPostRun(controller, result);
                if (type == 1) {
                    account.setIsBindPhone(true);
                    account.updateToLoginAccount();
                }
            }
        }, R.string.pet_text_272);
    }

    /**
     * Builds a fresh Account for the uid in loginBean, fills credentials, session key and profile,
     * registers it with AccountManager and persists it. The password argument is already hashed,
     * or is the SSO token for type 99. Only login type 1 also records the user name as the last
     * one used, so other types leave that remembered name untouched.
     */
    private Account saveLoginAccount(int loginType, String userName, String password, String thirdToken, long thirdExpireTime, String countryCode, LoginBean loginBean) {
        Account newLoginAccount = Account.newAccount(loginBean.user.uid);
        newLoginAccount.setLoginType(loginType);
        newLoginAccount.setUserName(userName);
        newLoginAccount.setPassword(password);
        newLoginAccount.setThirdToken(thirdToken);
        newLoginAccount.setThirdExpireTime(thirdExpireTime);
        newLoginAccount.setCountryCode(countryCode);
        newLoginAccount.setUid(loginBean.user.uid);
        newLoginAccount.setSessionKey(loginBean.sessionId);
        saveLoginAccountUserInfo(newLoginAccount, loginBean);
        AccountManager.getInstance().saveLoginAccount(newLoginAccount);
        newLoginAccount.updateToLoginAccount();
        if (newLoginAccount.getLoginType() == 1) {
            AccountManager.getInstance().saveLastLoginAccountUserName(newLoginAccount.getUserName());
        }
        return newLoginAccount;
    }

    /**
     * Re-login variant: keeps the account's identity and credentials and replaces only the session
     * key and the profile fields copied by saveLoginAccountUserInfo.
     */
    private void updateLoginAccount(Account loginAccount, LoginBean loginBean) {
        loginAccount.setSessionKey(loginBean.sessionId);
        saveLoginAccountUserInfo(loginAccount, loginBean);
        loginAccount.updateToLoginAccount();
    }

    /**
     * Copies nickname, avatar, pets, the phone-binding flag and city from the login reply; gender
     * and birthday are not copied here, and getMyUserInfo is where they are refreshed from the
     * server.
     */
    private void saveLoginAccountUserInfo(Account loginAccount, LoginBean loginBean) {
        loginAccount.setNickName(loginBean.user.nickName);
        loginAccount.setAvatar(loginBean.user.icon);
        loginAccount.setPets(loginBean.user.pets);
        loginAccount.setIsBindPhone(loginBean.isBindPhone == 1);
        loginAccount.setCityId(loginBean.user.cityId);
        loginAccount.setCityName(loginBean.user.cityName);
    }

    /**
     * Caches five server host addresses under fixed keys for this account, then passes the
     * server's sysTime to BaseApplication.setServerTimeDifference. All five urls fields are read,
     * so the reply must carry a urls object.
     */
    private void saveLoginSetting(Account loginAccount, LoginBean loginBean) {
        SystemPreferencesStore.getInstance().saveHostCache(BaseApplication.app, loginAccount, "biz", loginBean.urls.business);
        SystemPreferencesStore.getInstance().saveHostCache(BaseApplication.app, loginAccount, "session", loginBean.urls.session);
        SystemPreferencesStore.getInstance().saveHostCache(BaseApplication.app, loginAccount, "upload", loginBean.urls.upload);
        SystemPreferencesStore.getInstance().saveHostCache(BaseApplication.app, loginAccount, "web", loginBean.urls.web);
        SystemPreferencesStore.getInstance().saveHostCache(BaseApplication.app, loginAccount, "device", loginBean.urls.device);
        BaseApplication.setServerTimeDifference(loginBean.sysTime);
    }

    /**
     * Builds the device description sent with login-style requests. Each field is added only when
     * present, so the object can be empty. Any exception stops filling and returns the object as
     * built so far, so a device-info failure never aborts the login call itself.
     */
    private JSONObject getDeviceInfoJsonObject() {
        JSONObject deviceInfoJsonObject = null;
        try {
            deviceInfoJsonObject = new JSONObject();
            long bootTime = DeviceUtils.getBootTime();
            // A boot time of 0 or less is treated as unknown and left out.
            if (bootTime > 0) {
                deviceInfoJsonObject.put("bootTime", bootTime);
            }
            if (!TextUtils.isEmpty(Build.PRODUCT)) {
                deviceInfoJsonObject.put("product", Build.PRODUCT);
            }
            if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
                deviceInfoJsonObject.put("manufacturer", Build.MANUFACTURER);
            }
            if (!TextUtils.isEmpty(Build.BRAND)) {
                deviceInfoJsonObject.put("brand", Build.BRAND);
            }
            if (!TextUtils.isEmpty(Build.DEVICE)) {
                deviceInfoJsonObject.put("device", Build.DEVICE);
            }
            if (!TextUtils.isEmpty(Build.MODEL)) {
                deviceInfoJsonObject.put("model", Build.MODEL);
            }
            if (!TextUtils.isEmpty(Build.HARDWARE)) {
                deviceInfoJsonObject.put("hardware", Build.HARDWARE);
            }
            if (!TextUtils.isEmpty(Build.FINGERPRINT)) {
                deviceInfoJsonObject.put("fingerprint", Build.FINGERPRINT);
            }
            // Only the first signing certificate is used, and only the first 32 characters of its
            // hex text; a signature of 32 characters or fewer is not sent at all.
            String signature = null;
            PackageInfo packageInfo = BaseApplication.app.getPackageManager().getPackageInfo(BaseApplication.app.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                signature = packageInfo.signatures[0].toCharsString();
                if (!TextUtils.isEmpty(signature) && signature.length() > 32) {
                    deviceInfoJsonObject.put("signature", signature.substring(0, 32));
                }
            }
            // Each operator name is read twice, once for the emptiness check and once for the
            // stored value.
            TelephonyManager tm = (TelephonyManager) BaseApplication.app.getSystemService(Context.TELEPHONY_SERVICE);
            if (!TextUtils.isEmpty(tm.getSimOperatorName())) {
                deviceInfoJsonObject.put("simOperatorName", tm.getSimOperatorName());
            }
            if (!TextUtils.isEmpty(tm.getNetworkOperatorName())) {
                deviceInfoJsonObject.put("networkOperatorName", tm.getNetworkOperatorName());
            }
        } catch (Exception e) {
        }
        return deviceInfoJsonObject;
    }

    /**
     * Hashes the joined password text with MD5 and passes the digest to NativeLibUtil.sign2; the
     * result is what the server receives and what the Account stores. Any failure yields an empty
     * string, which is then sent just like an empty password.
     */
    private String getPassword(final String pwPhone) {
        String result = "";
        try {
            Context context = BaseApplication.app.getApplicationContext();
            result = NativeLibUtil.getInstance().sign2(context, false, MD5.md5(pwPhone), 1);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Resets the password for a phone number; the new password is hashed joined with the mobile
     * number in the same way login joins it with the user name, so a later login using that number
     * as user name produces the same value.
     */
    public Controller findPassword(final Account account, final String mobile, final String passWord, final String verifyCode, final String countryCode, final int type, Listener<Boolean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                String encryptPhone = (TextUtils.isEmpty(passWord) ? "" : getPassword((passWord.toLowerCase() + mobile)));
                return account.getHttpStoreManager().getStore(HttpUserStore.class).resetPassword(controller.getTag(), mobile, encryptPhone, verifyCode, countryCode, type);
            }
        }, R.string.pet_text_2377);
    }

    /**
     * Delivers the account's locally held profile immediately through callCacheComplete, before
     * any thread switch, then either completes without a request when onlyCache is true or fetches
     * fresh data, saves it to the account and broadcasts AccountInfoChangeEvent.
     */
    public Controller getMyUserInfo(final Account account, final boolean onlyCache, Listener<UserInfoBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        callCacheComplete(controller, account.makeUserInfoBean());
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    if (onlyCache) {
                        callComplete(controller);
                    } else {
                        UserInfoBean result = account.getHttpStoreManager().getStore(HttpUserStore.class).getUserInfo(controller.getTag(), account.getUid());
                        // Unlike the login paths, this copies gender and birthday too, and takes
                        // pets from result.pets rather than from result.user.
                        account.setNickName(result.user.nickName);
                        account.setAvatar(result.user.icon);
                        account.setPets(result.pets);
                        account.setGender(result.user.gender);
                        account.setCityId(result.user.cityId);
                        account.setCityName(result.user.cityName);
                        account.setBirthday(result.user.birthday);
                        account.updateToLoginAccount();
                        callNext(controller, result);
                        callComplete(controller);
                        // The change event is posted only after the command has completed, and
                        // only on the network path.
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.exception_getdata_fail)));
                }
            }
        });
        return controller;
    }

    /**
     * Optimistic update: the new avatar is applied locally and announced before the server call,
     * then restored with a second event if the call fails, so subscribers see the change at once.
     * The previous value is read from the passed account, while both the new and the restored
     * values are written to AccountManager's current login account.
     */
    public Controller updateAvatar(final Account account, final String iconUrl, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                String oldAvatar = account.getAvatar();
                try {
                    Account loginAccount = AccountManager.getInstance().getLoginAccount();
                    loginAccount.setAvatar(iconUrl);
                    loginAccount.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    account.getHttpStoreManager().getStore(HttpUserStore.class).updateAvatar(controller.getTag(), iconUrl);
                    // Persists the login account again once the server has accepted the change.
                    AccountManager.getInstance().getLoginAccount().updateToLoginAccount();
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    Account loginAccount = AccountManager.getInstance().getLoginAccount();
                    loginAccount.setAvatar(oldAvatar);
                    loginAccount.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callError(controller, e);
                } catch (Exception e) {
                    Account loginAccount = AccountManager.getInstance().getLoginAccount();
                    loginAccount.setAvatar(oldAvatar);
                    loginAccount.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2384)));
                }
            }
        });
        return controller;
    }

    /**
     * Same optimistic pattern as updateAvatar, but both the edit and the rollback act on the
     * passed account.
     */
    public Controller updateNickName(final Account account, final String nickName, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                // Captured before the try so both catch branches can restore it.
                String oldNickName = account.getNickName();
                try {
                    account.setNickName(nickName);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    account.getHttpStoreManager().getStore(HttpUserStore.class).updateNickName(controller.getTag(), nickName);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    account.setNickName(oldNickName);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callError(controller, e);
                } catch (Exception e) {
                    account.setNickName(oldNickName);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2384)));
                }
            }
        });
        return controller;
    }

    /**
     * Optimistic gender change that restores the value read before the edit on any failure.
     */
    public Controller updateGender(final Account account, final int gender, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                int oldGender = account.getGender();
                try {
                    account.setGender(gender);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    account.getHttpStoreManager().getStore(HttpUserStore.class).updateGender(controller.getTag(), gender);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    account.setGender(oldGender);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callError(controller, e);
                } catch (Exception e) {
                    account.setGender(oldGender);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2384)));
                }
            }
        });
        return controller;
    }

    /**
     * Optimistic city change: looks up the province and city for cityId synchronously, builds the
     * display name as province name, a space, then city name in the account's language, saves it,
     * and only then tells the server.
     */
    public Controller updateCity(final Account account, final int cityId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                String oldCityName = account.getCityName();
                int oldCityId = account.getCityId();
                try {
                    ProvinceBean provinceBean = ProvinceController.getInstance().getProvinceByCityIdSync(cityId);
                    CityBean city = ProvinceController.getInstance().getCityByIdSync(cityId);
                    // If the city is not found, the old name is kept but the id still changes; the
                    // rollback restores name and id together.
                    if (city != null) {
                        account.setCityName(provinceBean.getNameByLanguage(account) + " " + city.getNameByLanguage(account));
                    }
                    account.setCityId(cityId);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    account.getHttpStoreManager().getStore(HttpUserStore.class).updateCity(controller.getTag(), cityId);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    account.setCityName(oldCityName);
                    account.setCityId(oldCityId);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callError(controller, e);
                } catch (Exception e) {
                    account.setCityName(oldCityName);
                    account.setCityId(oldCityId);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2384)));
                }
            }
        });
        return controller;
    }

    /**
     * Takes the birthday as yyyy-MM-dd text; locally it is stored as epoch milliseconds of that
     * day's midnight in the device time zone, while the server receives the original text.
     */
    public Controller updateAge(final Account account, final String birthday, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                long oldBirthday = account.getBirthday();
                try {
                    // Text not matching the pattern throws ParseException before anything changes;
                    // the generic catch then writes back the unchanged value, posts the event and
                    // reports an error.
                    long birthdayMillis = new SimpleDateFormat("yyyy-MM-dd").parse(birthday).getTime();
                    account.setBirthday(birthdayMillis);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    account.getHttpStoreManager().getStore(HttpUserStore.class).updateAge(controller.getTag(), birthday);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    account.setBirthday(oldBirthday);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callError(controller, e);
                } catch (Exception e) {
                    account.setBirthday(oldBirthday);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2384)));
                }
            }
        });
        return controller;
    }

    /**
     * Server-first counterpart to the single-field edits: the account is changed only if the
     * server returns true; false and unexpected exceptions both report the same localised error.
     */
    public Controller updateAccountInfo(final Account account, final String nickName, final String icon, final int gender, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = account.getHttpStoreManager().getStore(HttpUserStore.class).updateAccountInfo(controller.getTag(), nickName, icon, gender);
                    if (result) {
                        // An empty icon leaves the current avatar in place, while nickname and
                        // gender are overwritten with whatever was passed.
                        if (!TextUtils.isEmpty(icon)) {
                            account.setAvatar(icon);
                        }
                        account.setNickName(nickName);
                        account.setGender(gender);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                        callNext(controller, true);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2383)));
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2383)));
                }
            }
        });
        return controller;
    }

    private ReentrantLock mReloginReentrantLock = new ReentrantLock();

}
