/*
 * String names shared by the preference helpers. Most are store names, such as HARDWARE, LANGUAGE
 * and CHAT_DRAFT. The chat code joins CHAT_SETTING with account and user ids to form a store name.
 */
package dravidor.client.android.hardware.library.store.local.sharepre;

public class Constant {
    public static final String LAST_LOGINACCOUNT = "LastLoginAccount";
    public static final String LOGINACCOUNT = "LoginAccount";
    public static  final String LANGUAGE = "language";
    public static  final String STATISTICS = "statistics";
    public static  final String HARDWARE = "hardware";
    public static final String HOST_SETTING = "host";
    public static final String COMMON_DBNAME = "common";
    public static final String CHAT_DRAFT = "Chat_Draft_";
    public static final String CHAT_SETTING = "Chat_Setting_";
    public static final String LOCATION = "LastClientLocation";
    public static final String PAY = "Pay";

}
