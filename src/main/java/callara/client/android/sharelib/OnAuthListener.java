/*
 * Sign-in outcome callbacks: tokens with expiresIn on success, the error on failure, or a user
 * cancel.
 */
package callara.client.android.sharelib;

/**
 * Result of a third-party sign-in.
 */
public interface OnAuthListener {

    void onComplete(String refreshToken, String accessToken, long expiresIn);

    void onFail(Throwable throwable);

    void onCancel();
}
