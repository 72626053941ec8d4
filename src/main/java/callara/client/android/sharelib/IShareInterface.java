/*
 * Screen-facing contract for third-party platforms. Each platform gets checks that its client is
 * installed, stored-token checks, asynchronous token-expiry checks, sign-in, profile fetch,
 * sharing and sign-out. The boolean checks answer at once; every method that takes a listener
 * reports its outcome through that listener instead.
 */
package callara.client.android.sharelib;

/**
 * Third-party client checks, sign-in and sharing offered to a screen.
 */
public interface IShareInterface {

    boolean checkWeiboClientValid();

    boolean checkQQClientValid();

    boolean checkWechatClientValid();

    boolean checkQzoneClientValid();

    boolean checkWeiboToken();

    boolean checkQZoneToken();

    boolean checkQQToken();

    boolean checkWechatToken();

    /**
     * Unlike checkWeiboToken, these report through the listener instead of returning a value, so
     * the answer may arrive later.
     */
    void checkWeiboTokenExpired(OnCheckTokenListener listener);

    void checkQQTokenExpired(OnCheckTokenListener listener);

    void checkWechatTokenExpired(OnCheckTokenListener listener);

    void weiboAuth(OnAuthListener listener);

    void qqAuth(OnAuthListener listener);

    void qZoneAuth(OnAuthListener listener);

    void wechatAuth(OnAuthListener listener);

    void getWeiboPlatformInfo(OnGetPlatformAccountInfoListener listener);

    void getQQPlatformInfo(OnGetPlatformAccountInfoListener listener);

    void getWeChatPlatformInfo(OnGetPlatformAccountInfoListener listener);

    void shareToWeibo(String title, String imageUrl, ShareUtils.PlatformShareListener listener);

    void shareToQQ(String title, String content, String imageUrl, String shareUrl, boolean isLocal, ShareUtils.PlatformShareListener listener);

    void shareToQZone(String title, String content, String imageUrl, String shareUrl, boolean isLocal, ShareUtils.PlatformShareListener listener);

    void shareToWechat(String title, String content, String logoPath, String shareUrl, int shareFrom, ShareUtils.PlatformShareListener listener);

    void shareToWechatMoments(String title, String content, String imagePath, String shareUrl, int shareFrom, ShareUtils.PlatformShareListener listener);

    /**
     * Short-message sharing takes no listener, so it reports neither success nor failure.
     */
    void shareToShortMessage(String mobile, String content);

    void clearQQAuth();

    void clearWeiboAuth();

    void clearWechatAuth();
}
