/*
 * Turns a server result's error code and message into an HttpException, replacing the server text
 * with a local string resource when the code is known. A lazily created singleton fills a shared
 * code-to-resource map in its constructor, and filter looks each code up in that map. Codes mapped
 * to INVALIDE_ID get an empty message, other mapped codes get the resolved string, and unmapped
 * codes keep the server's own message. getDefaultHttpException supplies a fallback with code 0.
 */
package dravidor.client.android.hardware.library.exception;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.http.gpb.FYPB;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class HttpExceptionFilter {

    /**无权限*/
    public static final int NO_PERMISSION = 100;
    /**服务器异常*/
    public static final int SERVER_EXCEPTION = 500;


    /**
     * Never put in the map, so filter passes the server's own message through for this code, as it
     * does for ACCOUNT_RELOGIN, PET_DELETED and BEIBEI_NOT_YET_UPGRADED.
     */
    public static final int PARAMS_EXCEPTION = 300;


    /** 用户已注册 */
    public static final int ACCOUNT_REGISTERED = 4100;
    /** 用户不存在（还未注册） */
    public static final int ACCOUNT_NO_REGISTER = 4101;
    /** 账号密码错误 */
    public static final int ACCOUNT_PASSWORD_ERROR = 4102;
    /** 账号不可用 */
    public static final int ACCOUNT_UNENABLE = 4103;
    /** 手机号已注册 */
    public static final int MOBILE_REGISTERED = 4104;
    /** 手机号还未注册 */
    public static final int MOBILE_NO_REGISTER = 4105;
    /** 验证码错误 */
    public static final int SMS_VERIFY_ERROR = 4106;
    /** 账号已绑定 */
    public static final int ACCOUNT_BINDED = 4107;
    /** 账号未绑定 */
    public static final int ACCOUNT_NO_BIND = 4108;
    /** 账号不能解绑 */
    public static final int ACCOUNT_MUST_NOT_UNBIND = 4109;
    /** 提交了相同的绑定信息 */
    public static final int ACCOUNT_BINDED_LIKE = 4110;
    /** 邀请码不存在 */
    public static final int USER_INVITE_CODE_NOT_EXISTS = 4111;
    /** 该账号已使用过邀请码 */
    public static final int USER_HAS_USED_INVITE_CODE = 4112;
    /** 验证码使用次数过多 */
    public static final int SMS_CODE_USE_TOO_MANY = 4113;
    /** 手机号格式错误 */
    public static final int MOBILE_PHONE_IS_ERROR = 4114;
    /** 需要重新登陆 */
    public static final int ACCOUNT_RELOGIN = 4117;


    /**没有该宠物的记录*/
    public static final int PET_NOT_EXIST = 6200;
    /**宠物信息更新错误*/
    public static final int PET_INFO_UPDATE_ERROR = 6201;
    /**无权更新宠物信息*/
    public static final int NO_UPDATE_PET_INFO_PERMISSION = 6202;
    /** 宠物已被删除 */
    public static final int PET_DELETED = 6205;
    /**宠物数量超过上限*/
    public static final int PET_EXCEED_LIMITS = 6204;
    /**宠物粮食不存在*/
    public static final int PET_FOOD_NO_EXIST = 6203;

    /**北北尚未升级*/
    public static final int BEIBEI_NOT_YET_UPGRADED = 6704;

    /** 没有该用户 */
    public static final int USER_NOT_EXIST = 6300;
    /** 用户信息更新错误 */
    public static final int USER_INFO_UPDATE_ERROR = 6301;
    /** 无权获取宠物信息 */
    public static final int NO_GET_PET_INFO_PERMISSION = 6302;

    /** 映射到此值的错误码使用空消息 */
    private static final int INVALIDE_ID = -1;

    /**
     * Static but filled only by the private constructor, so it stays empty until getInstance first
     * runs; a second put for the same code would replace the first.
     */
    private static final Map<Integer, Integer> mExceptionMaps = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Runs once, when SingletonHolder is first loaded, so the map's contents depend on that first
     * getInstance call.
     */
    private HttpExceptionFilter() {
        // Permission and server errors map to the sentinel, so filter blanks their message instead
        // of showing the server text.
        mExceptionMaps.put(NO_PERMISSION, INVALIDE_ID);
        mExceptionMaps.put(SERVER_EXCEPTION, INVALIDE_ID);

        mExceptionMaps.put(ACCOUNT_REGISTERED, R.string.pet_text_2390);
        mExceptionMaps.put(ACCOUNT_NO_REGISTER, R.string.pet_text_2391);
        mExceptionMaps.put(ACCOUNT_PASSWORD_ERROR, R.string.pet_text_2392);
        mExceptionMaps.put(ACCOUNT_UNENABLE, R.string.pet_text_2393);
        mExceptionMaps.put(MOBILE_REGISTERED, R.string.pet_text_2394);
        mExceptionMaps.put(MOBILE_NO_REGISTER, R.string.pet_text_2395);
        mExceptionMaps.put(SMS_VERIFY_ERROR, R.string.pet_text_2396);
        mExceptionMaps.put(ACCOUNT_BINDED, R.string.pet_text_2397);
        mExceptionMaps.put(ACCOUNT_NO_BIND, R.string.pet_text_2398);
        mExceptionMaps.put(ACCOUNT_MUST_NOT_UNBIND, R.string.pet_text_2399);
        mExceptionMaps.put(ACCOUNT_BINDED_LIKE, R.string.pet_text_2400);
        mExceptionMaps.put(USER_INVITE_CODE_NOT_EXISTS, R.string.pet_text_2401);
        mExceptionMaps.put(USER_HAS_USED_INVITE_CODE, R.string.pet_text_2402);
        mExceptionMaps.put(SMS_CODE_USE_TOO_MANY, R.string.pet_text_2403);
        mExceptionMaps.put(MOBILE_PHONE_IS_ERROR, R.string.pet_text_526);

        mExceptionMaps.put(PET_NOT_EXIST, R.string.pet_text_2409);
        mExceptionMaps.put(PET_INFO_UPDATE_ERROR, R.string.pet_text_2410);
        mExceptionMaps.put(NO_UPDATE_PET_INFO_PERMISSION, INVALIDE_ID);
        mExceptionMaps.put(PET_EXCEED_LIMITS, R.string.pet_text_2412);
        mExceptionMaps.put(PET_FOOD_NO_EXIST, R.string.pet_text_2411);
        mExceptionMaps.put(USER_NOT_EXIST, R.string.pet_text_2413);
        // Shares the resource used for PET_INFO_UPDATE_ERROR, so both codes show the same text.
        mExceptionMaps.put(USER_INFO_UPDATE_ERROR, R.string.pet_text_2410);
        mExceptionMaps.put(NO_GET_PET_INFO_PERMISSION, INVALIDE_ID);
    }

    /**
     * The first call loads SingletonHolder, which runs the constructor once; class initialization
     * makes this hold across threads too.
     */
    public static HttpExceptionFilter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final HttpExceptionFilter INSTANCE = new HttpExceptionFilter();
    }

    /**
     * Example: code 4102 yields the text of pet_text_2392, code 100 yields an empty message, and
     * code 4117, having no entry, keeps result's own errMsg.
     */
    public HttpException filter(Account account, FYPB.COMMON_RESULT result) {
        int statusCode = result.getErrCode();
        String msg = result.getErrMsg();

        // Auto-boxes the int code; a null lookup means no entry, and msg stays as the server sent
        // it.
        Integer localResId = mExceptionMaps.get(statusCode);
        if(localResId != null){
            // Compares the unboxed value against -1; a match yields an empty message, not null.
            if (localResId == INVALIDE_ID){
                msg = "";
            }else{
                msg = PetStringUtil.getString(localResId);
            }
        }

        // The status code always passes through unchanged; only the message depends on the lookup.
        return new HttpException(statusCode, msg);
    }

    /**
     * Builds a new exception on each call, with code 0 (which no constant here uses) and the
     * load_fail string.
     */
    public HttpException getDefaultHttpException() {
        return new HttpException(0, PetStringUtil.getString(R.string.load_fail));
    }
}
