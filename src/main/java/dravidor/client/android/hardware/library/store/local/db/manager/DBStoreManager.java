/*
 * Holds one account and hands out that account's message store, creating it on the first request
 * and returning the same instance on every later call.
 */
package dravidor.client.android.hardware.library.store.local.db.manager;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.store.local.db.MessageDBStore;

public class DBStoreManager {

    private Account mAccount;

    public DBStoreManager(Account account) {
        mAccount = account;
    }

    private MessageDBStore mMessageDBStore;

    public MessageDBStore getMessageDBStore() {
        if (mMessageDBStore == null) {
            mMessageDBStore = new MessageDBStore(mAccount);
        }
        return mMessageDBStore;
    }
}
