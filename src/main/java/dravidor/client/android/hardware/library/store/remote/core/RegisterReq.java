/*
 * Plain mutable holder for a registration request. It carries the login-style fields plus
 * verifyCode. It has only one constructor, so every field is supplied on construction.
 */
package dravidor.client.android.hardware.library.store.remote.core;

public class RegisterReq {
    public int registerType;
    public String userName;
    public String passWord;
    public String token;
    public long expireTime;
    public String verifyCode;
    public String countryCode;
    public RegisterReq(int registerType, String userName, String passWord, String token, long expireTime, String verifyCode, String countryCode) {
        this.registerType = registerType;
        this.userName = userName;
        this.passWord = passWord;
        this.token = token;
        this.expireTime = expireTime;
        this.verifyCode = verifyCode;
        this.countryCode = countryCode;
    }
}
