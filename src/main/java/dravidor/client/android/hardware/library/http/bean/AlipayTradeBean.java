/*
 * Pairs an Alipay order info string with a public key string.
 */
package dravidor.client.android.hardware.library.http.bean;

public class AlipayTradeBean {
    public String orderInfo;
    public String publicKey;

}
