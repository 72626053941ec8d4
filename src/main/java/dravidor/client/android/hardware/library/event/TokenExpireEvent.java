/*
 * Event carrying the Account whose login expired, passed in at construction and left public.
 */
package dravidor.client.android.hardware.library.event;

import dravidor.client.android.hardware.library.account.Account;

/**
 * 登录过期事件
 */
public class TokenExpireEvent {
    public Account account;

    public TokenExpireEvent(Account account) {
        this.account = account;
    }
}
