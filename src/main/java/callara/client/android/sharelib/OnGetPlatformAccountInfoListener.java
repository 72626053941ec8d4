/*
 * Like the sign-in callbacks, but success also carries profile fields: name, gender code, avatar
 * URL and description.
 */
package callara.client.android.sharelib;

/**
 * Result of a third-party sign-in together with the account's profile.
 */
public interface OnGetPlatformAccountInfoListener {

    void onComplete(String refreshToken, String accessToken, long expiresIn, String name, int gender, String headImageUrl, String description);

    void onFail(Throwable throwable);

    void onCancel();
}
