/*
 * Checks that account events end a signed-in session. A socket push from PetServer and a
 * TokenExpireEvent posted on the common bus each send the user from MainActivity to StartActivity
 * as a visitor, with a dialog message that depends on the cause. main() signs up and launches to
 * the main screen, and startScreenMessage waits for the next screen and reads its dialog. The
 * application's handler stays registered on static EventBus instances, so tearDown unregisters it
 * from both buses.
 */
package dravidor.client.android.hardware.eventhandler;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.GetVerifyCodeBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.TokenExpireEvent;
import dravidor.client.android.hardware.ui.login.StartActivity;
import dravidor.client.android.hardware.ui.main.MainActivity;


import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Silent relogin and forced logout, as the message service's pushes (81008, 81011) start them. */
@RunWith(RobolectricTestRunner.class)
public class AccountEventHandlerTest {
    private PetServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    /** The buses are static: this test's handler must not answer the next test's posts. */
    @After
    public void tearDown() {
        server.stop();
        // Reads, by field name, the handler instance the application registered. Renaming that
        // field breaks this teardown.
        Object handler = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mAccountEventHandler");
        EventBusUtil.getInstance().getCommonEventBus().unregister(handler);
        EventBusUtil.getInstance().getMessageEventBus().unregister(handler);
    }

    private Activity main() {
        // Signing up first leaves a logged-in account, so the launcher goes to MainActivity rather
        // than the start screen.
        AppDriver.signUp(server, "13600000001", "secret1");
        Activity launcher = AppDriver.launch();
        // Gives the launcher 1.5 s to start its next screen.
        AppDriver.idle(1500);
        Activity main = AppDriver.next(launcher);
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    /** Waits for the logout to open the start screen and returns the message it shows (null for none). */
    private static String startScreenMessage(Activity main) {
        // The logout happens asynchronously, so this polls until main has started an activity.
        AppDriver.until(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Activity start = AppDriver.next(main);
        assertEquals(StartActivity.class, start.getClass());
        // After logout the current login account is the visitor account, not the one signed up.
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // With no dialog this returns null, which the callers' string comparisons reject.
        return dialog == null ? null : dialog.getContentView().getText().toString();
    }

    @Test
    public void loggedInElsewhereLogsOutToTheStartScreen() {
        Activity main = main();
        long uid = AccountManager.getInstance().getLoginAccount().getUid();
        // The push needs the app's socket for this uid to be online. Pushing earlier would have no
        // receiver.
        AppDriver.until(() -> server.sockets().online(uid));
        // Code 81011 with no payload. The expected result is the start screen showing
        // pet_text_898.
        server.sockets().push(uid, 81011, null);
        assertEquals(main.getString(R.string.pet_text_898), startScreenMessage(main));
    }

    @Test
    public void expiredTokenWithAPasswordChangedElsewhereLogsOut() {
        Activity main = main();
        AtomicReference<Object> done = new AtomicReference<>();
        // As a visitor (account 0), asks for a verify code with type 2, so PetServer records a
        // code for the password reset below.
        BusinessControllers.getInstance().getVerifyCode(Account.newAccount(0), "86", "13600000001", 2, new Listener<GetVerifyCodeBean>() {
            @Override
            public void onNext(Controller controller, GetVerifyCodeBean value) {
                done.set(value);
            }
        });
        AppDriver.until(() -> done.get() != null);
        // Resets the password with the code PetServer last issued for that phone and type, so the
        // signed-in account's stored password no longer matches.
        UserController.getInstance().findPassword(Account.newAccount(0), "13600000001", "changed1", server.lastCode("13600000001", 2), "86", 1,
                new Listener<Boolean>() {
                    @Override
                    public void onNext(Controller controller, Boolean value) {
                        done.set(value);
                    }
                });
        // Waits for TRUE specifically, because done still holds the verify-code bean from the
        // previous step.
        AppDriver.until(() -> Boolean.TRUE.equals(done.get()));

        // The handler's relogin uses the old password, which the reset made wrong, so the expected
        // outcome is logout with pet_text_2392.
        EventBusUtil.getInstance().getCommonEventBus().post(new TokenExpireEvent(AccountManager.getInstance().getLoginAccount()));
        assertEquals(main.getString(R.string.pet_text_2392), startScreenMessage(main));
    }
}
