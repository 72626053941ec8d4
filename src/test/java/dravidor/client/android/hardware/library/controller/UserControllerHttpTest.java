/*
 * Runs UserController login, relogin and profile calls against PetServer. await turns a callback
 * call into a result: the listener stores onNext's value or onError's exception in one reference,
 * and the test waits until that reference is set. logIn wraps a phone and password login with
 * country code 86. AppDriver.signUp creates each account, and the tests clear or expire sessions
 * to reach the paths they check.
 */
package dravidor.client.android.hardware.library.controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import callara.client.android.exception.ClientException;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.UserInfoBean;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Store calls through the app's own path (controller, store proxy, frames) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserControllerHttpTest {
    private PetServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the listener's onNext value or onError exception. */
    private static Object await(java.util.function.Function<Listener<Boolean>, Controller> call) {
        AtomicReference<Object> done = new AtomicReference<>();
        // The listener goes into the call; the Controller the call returns is not used.
        call.apply(new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean value) {
                done.set(value);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                done.set(e);
            }
        });
        AppDriver.until(() -> done.get() != null);
        return done.get();
    }

    private static Object logIn(String phone, String password) {
        // Logs in from a new account with uid 0. On success AccountManager's login account carries
        // the server's uid, as the first test checks.
        return await(l -> UserController.getInstance().login(Account.newAccount(0), 1, phone, password, "", 0, "86", l));
    }

    @Test
    public void registerThenLogInWithTheSamePhoneAndPassword() {
        AppDriver.signUp(server, "13700000001", "secret1");
        long uid = AccountManager.getInstance().getLoginAccount().getUid();
        // Clearing the login account makes the next login a fresh one instead of reusing the
        // sign-up session.
        AccountManager.getInstance().clearLoginAccount();
        // The password differs from the sign-up one only in the case of its first letter, and
        // login still succeeds.
        assertEquals(true, logIn("13700000001", "Secret1"));
        assertEquals(uid, AccountManager.getInstance().getLoginAccount().getUid());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersCode() {
        AppDriver.signUp(server, "13700000002", "secret2");
        // 4102 comes from a known phone with a wrong password, 4101 from a phone that never signed
        // up.
        assertEquals(4102, ((ClientException) logIn("13700000002", "wrong22")).getCode());
        assertEquals(4101, ((ClientException) logIn("13700000099", "secret2")).getCode());
    }

    @Test
    public void expiredSessionRelogsInAndTheCallSucceeds() {
        AppDriver.signUp(server, "13700000003", "secret3");
        Account account = AccountManager.getInstance().getLoginAccount();
        String session = account.getSessionKey();
        // Expiring every session makes the server refuse the next authenticated call first.
        server.expireSessions();
        assertEquals(true, await(l -> UserController.getInstance().updateGender(account, 1, l)));
        // A new session key shows the controller logged in again before retrying the update.
        assertNotEquals(session, AccountManager.getInstance().getLoginAccount().getSessionKey());
        // The server's copy of the profile now holds the retried change.
        AtomicReference<UserInfoBean> info = new AtomicReference<>();
        UserController.getInstance().getMyUserInfo(AccountManager.getInstance().getLoginAccount(), false, new Listener<UserInfoBean>() {
            @Override
            public void onNext(Controller controller, UserInfoBean result) {
                info.set(result);
            }
        });
        AppDriver.until(() -> info.get() != null);
        // 1 is the gender value sent by updateGender above.
        assertEquals(1, info.get().user.gender);
    }
}
