/*
 * Plain mutable holder for a login request with two ways to build it. The full constructor sets
 * every field. The token-only one leaves the string fields null and loginType and expireTime at
 * zero.
 */
package dravidor.client.android.hardware.library.store.remote.core;

public class LoginReq {
    public int loginType;
    public String userName;
    public String passWord;
    public String token;
    public long expireTime;
    public String countryCode;
    public LoginReq(int loginType, String userName, String passWord,String token, long expireTime, String countryCode) {
        this.loginType = loginType;
        this.userName = userName;
        this.passWord = passWord;
        this.token = token;
        this.expireTime = expireTime;
        this.countryCode = countryCode;
    }
    public LoginReq(String token){
        this.token = token;
    }
}
