package dravidor.client.android.hardware.library.statistics;

/**
 * 用户的登录信息
 */
public class LoginStatistics extends BaseStatistics {
}
