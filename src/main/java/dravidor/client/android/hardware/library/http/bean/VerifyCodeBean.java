/*
 * Carries a single verifyCode string.
 */
package dravidor.client.android.hardware.library.http.bean;

public class VerifyCodeBean {
    public String verifyCode;
}
