/*
 * Plain holder for requesting an SMS code: country code, mobile number and integer type, all set
 * by the constructor.
 */
package dravidor.client.android.hardware.library.store.remote.core;

public class GetSmsReq {
    public String countryCode;
    public String mobile;
    public int type;

    public GetSmsReq(String countryCode, String mobile, int type) {
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.type = type;
    }
}
