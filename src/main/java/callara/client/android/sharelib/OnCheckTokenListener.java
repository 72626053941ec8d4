/*
 * Single callback that delivers the token check's result as one boolean.
 */
package callara.client.android.sharelib;

/**
 * Result of checking a stored third-party token; valid is false when there is none or it expired.
 */
public interface OnCheckTokenListener {

    void onComplete(boolean valid);
}
