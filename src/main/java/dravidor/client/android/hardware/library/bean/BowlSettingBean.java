/*
 * Holds bowl settings: an int state value plus about-page and buy-page URLs.
 */
package dravidor.client.android.hardware.library.bean;

// {"value":0,"aboutUrl":"","buyUrl":""}
public class BowlSettingBean {
	public int value; // 防狼笼状态0：关，1：开
	public String aboutUrl;
	public String buyUrl;
}
