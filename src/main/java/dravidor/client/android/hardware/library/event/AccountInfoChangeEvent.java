package dravidor.client.android.hardware.library.event;

/**
 * 用户信息更新
 */
public class AccountInfoChangeEvent {
}
