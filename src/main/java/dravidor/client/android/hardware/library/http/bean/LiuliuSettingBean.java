/*
 * Holds two URL strings, one for the about page and one for the buy page.
 */
package dravidor.client.android.hardware.library.http.bean;

public class LiuliuSettingBean {
    public String aboutUrl;
    public String buyUrl;
}
