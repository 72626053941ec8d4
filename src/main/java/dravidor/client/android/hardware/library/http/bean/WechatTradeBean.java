/*
 * Fields of a WeChat trade: app, partner and prepay ids, a nonce, a package string, a long
 * timestamp and a signature.
 */
package dravidor.client.android.hardware.library.http.bean;

public class WechatTradeBean {
    public String appid;
    public String partnerid;
    public String prepayid;
    public String nonceStr;
    public String packageStr;
    public long timestamp;
    public String sign;

}
