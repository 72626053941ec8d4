/*
 * Stand-in for the Weibo, QQ/QZone and WeChat sign-in and share SDKs, which this build does not
 * have. It reports every client as not installed and no account as signed in; sign-in, profile
 * and share calls fail through their listener. Only the short message share is real: it opens the
 * SMS app.
 */
package callara.client.android.sharelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import callara.client.android.exception.ClientException;

/**
 * The methods mirror IShareInterface but take the Activity first. The class does not implement
 * that interface, and several names differ, such as Sina for Weibo and clearWeiBoAuth.
 */
public class ShareUtils {
    /**
     * A single eagerly created instance with no fields, so sharing it across activities keeps
     * nothing from any of them.
     */
    private static final ShareUtils INSTANCE = new ShareUtils();

    private ShareUtils() {
    }

    /**
     * The activity is not stored, so the same instance serves every caller.
     */
    public static ShareUtils getInstance(Activity activity) {
        return INSTANCE;
    }

    /**
     * The client checks answer false for any activity, so callers always take their not-installed
     * path.
     */
    public boolean checkWeiboClientValid(Activity activity) {
        return false;
    }

    public boolean checkQQClientValid(Activity activity) {
        return false;
    }

    public boolean checkWechatClientValid(Activity activity) {
        return false;
    }

    public boolean checkQzoneClientValid(Activity activity) {
        return false;
    }

    /**
     * The stored-token checks are always false too, matching checkTokenExpired, which reports
     * false through the listener.
     */
    public boolean checkWeiboToken(Activity activity) {
        return false;
    }

    public boolean checkQZoneToken(Activity activity) {
        return false;
    }

    public boolean checkQQToken(Activity activity) {
        return false;
    }

    public boolean checkWechatToken(Activity activity) {
        return false;
    }

    /**
     * Sina here is the Weibo platform. All three expiry checks go through checkTokenExpired, so
     * the listener is called synchronously, before this method returns.
     */
    public void checkSinaTokenExpired(Activity activity, OnCheckTokenListener listener) {
        checkTokenExpired(listener);
    }

    public void checkQQTokenExpired(Activity activity, OnCheckTokenListener listener) {
        checkTokenExpired(listener);
    }

    public void checkWechatTokenExpired(Activity activity, OnCheckTokenListener listener) {
        checkTokenExpired(listener);
    }

    /**
     * Sign-in fails on the calling thread before this method returns; the platform string only
     * goes into the error message.
     */
    public void sinaAuth(Activity activity, OnAuthListener listener) {
        auth("SinaWeibo", listener);
    }

    public void qqAuth(Activity activity, OnAuthListener listener) {
        auth("QQ", listener);
    }

    public void qZoneAuth(Activity activity, OnAuthListener listener) {
        auth("QZone", listener);
    }

    public void wechatAuth(Activity activity, OnAuthListener listener) {
        auth("Wechat", listener);
    }

    /**
     * The profile fetch fails the same way as sign-in: onFail runs synchronously with an error
     * naming the platform.
     */
    public void getSinaPlatformInfo(Activity activity, OnGetPlatformAccountInfoListener listener) {
        getPlatformInfo("SinaWeibo", listener);
    }

    public void getQQPlatformInfo(Activity activity, OnGetPlatformAccountInfoListener listener) {
        getPlatformInfo("QQ", listener);
    }

    public void getWeChatPlatformInfo(Activity activity, OnGetPlatformAccountInfoListener listener) {
        getPlatformInfo("Wechat", listener);
    }

    /**
     * Only the platform name is passed on; the listener's onError receives it with the error
     * before this method returns.
     */
    public void shareToWeibo(Activity activity, String title, String imageUrl, PlatformShareListener listener) {
        share("SinaWeibo", listener);
    }

    public void shareToQQ(Activity activity, String title, String content, String imageUrl, String shareUrl, boolean isLocal, PlatformShareListener listener) {
        share("QQ", listener);
    }

    public void shareToQZone(Activity activity, String title, String content, String imageUrl, String shareUrl, boolean isLocal, PlatformShareListener listener) {
        share("QZone", listener);
    }

    public void shareToWechat(Activity activity, String title, String content, String logoPath, String shareUrl, int shareFrom, PlatformShareListener listener) {
        share("Wechat", listener);
    }

    public void shareToWechatMoments(Activity activity, String title, String content, String imagePath, String shareUrl, int shareFrom, PlatformShareListener listener) {
        // WechatMoments is a separate platform name, so a listener can tell a Moments failure from
        // a chat failure.
        share("WechatMoments", listener);
    }

    /**
     * Opens the SMS app with the number and text filled in; does nothing when no app handles it.
     */
    public void shareToShortMessage(Activity activity, String mobile, String content) {
        // A null mobile becomes "smsto:" with no recipient, and the SMS app opens without one. The
        // number is inserted as given, without escaping.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (mobile == null ? "" : mobile)));
        // sms_body is the extra that SMS apps read for the prefilled message text.
        intent.putExtra("sms_body", content);
        try {
            // Only ActivityNotFoundException is caught. Its stack trace goes to the log, and the
            // caller gets no signal.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * No token is ever stored, so there is nothing to clear.
     */
    public void clearQQAuth(Activity activity) {
    }

    /**
     * Like clearQQAuth, this has no state to reset.
     */
    public void clearWeiBoAuth(Activity activity) {
    }

    public void clearWechatAuth(Activity activity) {
    }

    /**
     * Every helper skips a null listener, so callers may pass none.
     */
    private static void checkTokenExpired(OnCheckTokenListener listener) {
        if (listener != null) {
            listener.onComplete(false);
        }
    }

    private static void auth(String platform, OnAuthListener listener) {
        if (listener != null) {
            listener.onFail(unavailable(platform));
        }
    }

    private static void getPlatformInfo(String platform, OnGetPlatformAccountInfoListener listener) {
        if (listener != null) {
            listener.onFail(unavailable(platform));
        }
    }

    private static void share(String platform, PlatformShareListener listener) {
        if (listener != null) {
            listener.onError(platform, unavailable(platform));
        }
    }

    /**
     * Builds a new ClientException on each call, with the platform in its message; it is handed to
     * listeners, never thrown.
     */
    private static ClientException unavailable(String platform) {
        return new ClientException(platform + " SDK is not available in this build");
    }

    /**
     * Share outcome. Each callback gets the platform name, so one listener can serve several
     * platforms.
     */
    public interface PlatformShareListener {

        void onComplete(String platformName);

        void onError(String platformName, Throwable throwable);

        void onCancel(String platformName);
    }
}
