package dravidor.client.android.hardware.library.event;

/**
 * 宠物信息更新
 */
public class AccountPetInfoChangeEvent {
}
