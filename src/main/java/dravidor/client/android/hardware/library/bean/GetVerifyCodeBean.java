/*
 * Holds a single sendPhone string for verification code handling.
 */
package dravidor.client.android.hardware.library.bean;

public class GetVerifyCodeBean {

	public String sendPhone;
}
