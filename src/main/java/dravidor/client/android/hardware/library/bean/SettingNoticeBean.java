/*
 * Carries an int notice value together with two URL strings, aboutUrl and buyUrl.
 */
package dravidor.client.android.hardware.library.bean;

/**
 * 系统通知
 */

public class SettingNoticeBean {
    public int notice;
    public String aboutUrl;
    public String buyUrl;

}
