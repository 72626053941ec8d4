/*
 * Plain mutable holder for checking an SMS verification code: country code, entered code, mobile
 * number and an integer type, all set by the constructor.
 */
package dravidor.client.android.hardware.library.store.remote.core;

public class CheckSmsReq {
    public String countryCode;
    public String verifyCode;
    public String mobile;
    public int type;

    public CheckSmsReq(String countryCode, String verifyCode, String mobile, int type) {
        this.countryCode = countryCode;
        this.verifyCode = verifyCode;
        this.mobile = mobile;
        this.type = type;
    }
}
