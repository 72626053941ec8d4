/*
 * Walks visitor flows end to end through real screens. Each test starts the app with no stored
 * account and lands on StartActivity, then types into fields, taps buttons and follows whatever
 * screen each tap starts. Verification codes are read back from the server with lastCode, and that
 * call is polled wherever the code request runs in the background. The static helpers chain
 * naturally, as in await(click(start(), id)): click idles before tapping, and await waits for the
 * started screen and builds it.
 */
package dravidor.client.android.hardware.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.ui.login.email.FindEmailPasswordActivity;
import dravidor.client.android.hardware.ui.login.email.LoginEmailActivity;
import dravidor.client.android.hardware.ui.main.MainActivity;
import dravidor.client.android.hardware.ui.pet.me.AddPetActivity;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Visitor jobs: register (phone, e-mail), log in (phone, e-mail), reset password, country code, version check. */
@RunWith(RobolectricTestRunner.class)
public class RegisterLoginTest {
    private PetServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the launcher and lets 1500 ms pass so it has started its next screen, then returns
     * that screen. While no account is stored, that screen is StartActivity.
     */
    static Activity start() {
        Activity launcher = AppDriver.launch();
        AppDriver.idle(1500);
        return AppDriver.next(launcher);
    }

    /** Waits until {@code from} starts a screen and builds it. */
    static Activity await(Activity from) {
        // Polled, because a tap may start the next screen only after background work ends; peeking
        // leaves the intent in place for AppDriver.next to take.
        AppDriver.until(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Activity next = AppDriver.next(from);
        // The extra 300 ms lets the new screen's start-up work settle before the caller types into
        // it.
        AppDriver.idle(300);
        return next;
    }

    /** Clicks as a user would: the app's buttons ignore a second tap within 500 ms. */
    static Activity click(Activity a, int id) {
        // The wait comes before the tap, so a click that follows another one, on any screen, still
        // counts.
        AppDriver.idle(500);
        a.findViewById(id).performClick();
        return a;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the verification screen that the register button opens; the caller enters the code
     * and finishes sign-up.
     */
    private Activity registerByPhone(String phone, String password) {
        Activity register = await(click(start(), R.id.start_register));
        type(register, R.id.username_edit, phone);
        type(register, R.id.password_edit, password);
        return await(click(register, R.id.register_button));
    }

    private Activity registerByEmail(String email, String password) {
        Activity register = await(click(start(), R.id.start_register_email));
        type(register, R.id.username_edit, email);
        type(register, R.id.password_edit, password);
        Activity verify = await(click(register, R.id.register_button));
        // The code the server issued for this address is typed in as the user would read it.
        type(verify, R.id.verify_edit, server.lastCode(email, 1));
        Activity submit = await(click(verify, R.id.register_button));
        type(submit, R.id.nickName_edit, "Mail");
        return await(click(submit, R.id.done_button));
    }

    private Activity logIn(Activity login, String user, String password) {
        type(login, R.id.username_edit, user);
        type(login, R.id.password_edit, password);
        return await(click(login, R.id.login_button));
    }

    @Test
    public void registerByPhoneThenLogIn() {
        Activity verify = registerByPhone("13800000002", "secret2");
        type(verify, R.id.verify_edit, server.lastCode("13800000002", 1));
        Activity submit = await(click(verify, R.id.register_button));
        type(submit, R.id.nickName_edit, "Anna");
        // Finishing sign-up lands on AddPetActivity rather than on the main screen.
        assertEquals(AddPetActivity.class, await(click(submit, R.id.done_button)).getClass());

        // Without clearing the stored account, the next launch would go straight to MainActivity,
        // as LauncherActivityTest shows, and the start screen's login button would never appear.
        AccountManager.getInstance().clearLoginAccount();
        Activity login = await(click(start(), R.id.start_login));
        assertEquals(MainActivity.class, logIn(login, "13800000002", "secret2").getClass());
        // The nickname typed at sign-up comes back with the login.
        assertEquals("Anna", AccountManager.getInstance().getLoginAccount().getNickName());
    }

    @Test
    public void wrongCodeAndEmptyFieldShowTheAppsErrors() {
        Activity verify = registerByPhone("13800000003", "secret3");
        // Picks a code that cannot be the real one: if the server sent 0000 the test types 1111,
        // and otherwise it types 0000.
        String wrong = "0000".equals(server.lastCode("13800000003", 1)) ? "1111" : "0000";
        type(verify, R.id.verify_edit, wrong);
        click(verify, R.id.register_button);
        // The error toast follows the server's reply, so it is polled for rather than read once.
        AppDriver.until(() -> verify.getString(R.string.pet_text_2396).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        Activity login = await(click(start(), R.id.start_login));
        type(login, R.id.username_edit, "");
        click(login, R.id.login_button);
        // Asserted right after the tap with no wait, so the empty-field toast must appear before
        // any request leaves the app.
        assertEquals(login.getString(R.string.pet_text_201), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        AppDriver.signUp(server, "13800000004", "secret4");
        AccountManager.getInstance().clearLoginAccount();
        // The start screen, the login screen, and then the login screen's find-password button
        // lead to the reset screen.
        Activity find = await(click(await(click(start(), R.id.start_login)), R.id.find_pwd_button));
        type(find, R.id.username_edit, "13800000004");
        click(find, R.id.verify_button);
        // The code request is asynchronous, so the test waits until the server has issued a code
        // for this number.
        AppDriver.until(() -> server.lastCode("13800000004", 2) != null);
        type(find, R.id.verify_edit, server.lastCode("13800000004", 2));
        type(find, R.id.password_edit, "newpass4");
        // On success, the reset screen leads back to LoginActivity.
        Activity login = await(click(find, R.id.find_pwd_button));
        assertEquals(LoginActivity.class, login.getClass());

        type(login, R.id.username_edit, "13800000004");
        type(login, R.id.password_edit, "secret4");
        click(login, R.id.login_button);
        // The old password must now be refused with the app's error toast before the new password
        // is tried on the same screen.
        AppDriver.until(() -> login.getString(R.string.pet_text_2392).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(MainActivity.class, logIn(login, "13800000004", "newpass4").getClass());
    }

    @Test
    public void registerByEmailThenBindPhone() {
        Activity addPet = registerByEmail("anna@mail.example", "secret5");
        assertEquals(AddPetActivity.class, addPet.getClass());
        assertFalse(AccountManager.getInstance().getLoginAccount().isBindPhone());

        // Two hops follow: addPet starts the main screen, and the main screen then starts
        // FindPasswordActivity for binding a phone.
        MainActivity.launchFromSso(addPet, false);
        Activity bind = await(await(addPet));
        assertEquals(FindPasswordActivity.class, bind.getClass());
        type(bind, R.id.username_edit, "13800000005");
        click(bind, R.id.verify_button);
        AppDriver.until(() -> server.lastCode("13800000005", 3) != null);
        type(bind, R.id.verify_edit, server.lastCode("13800000005", 3));
        type(bind, R.id.password_edit, "secret5");
        click(bind, R.id.find_pwd_button);
        // Binding ends when the logged-in account reports a bound phone, and there is no further
        // screen to assert on.
        AppDriver.until(() -> AccountManager.getInstance().getLoginAccount().isBindPhone());
    }

    @Test
    public void emailLoginAfterResettingByEmail() {
        registerByEmail("bob@mail.example", "secret6");
        AccountManager.getInstance().clearLoginAccount();
        Activity login = await(click(start(), R.id.start_login_email));
        Activity find = await(click(login, R.id.find_pwd_button));
        assertEquals(FindEmailPasswordActivity.class, find.getClass());
        type(find, R.id.username_edit, "bob@mail.example");
        click(find, R.id.verify_button);
        AppDriver.until(() -> server.lastCode("bob@mail.example", 2) != null);
        type(find, R.id.verify_edit, server.lastCode("bob@mail.example", 2));
        type(find, R.id.password_edit, "newpass6");
        click(find, R.id.find_pwd_button);
        // The e-mail reset screen only finishes, which leaves the original login screen in place
        // for the next lines to keep using.
        AppDriver.until(find::isFinishing);
        assertEquals(LoginEmailActivity.class, login.getClass());
        assertEquals(MainActivity.class, logIn(login, "bob@mail.example", "newpass6").getClass());
    }

    @Test
    public void pickedCountryCodeIsShownOnLogin() {
        Activity login = await(click(start(), R.id.start_login));
        Activity choice = await(click(login, R.id.counrty_layout));
        RecyclerView list = (RecyclerView) choice.findViewById(R.id.pinned_section_list_view);
        AppDriver.until(() -> list.getAdapter().getItemCount() > 0);
        // Robolectric does no layout on its own, so measuring with unspecified specs and laying
        // out a tall area makes the list create the row views that are searched below.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        View row = null;
        // Keeps the last row whose text is exactly Australia.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (containsText(list.getChildAt(i), "Australia")) {
                row = list.getChildAt(i);
            }
        }
        row.performClick();
        // Robolectric does not deliver results between screens, so the chooser's result code and
        // intent are handed to the login screen by hand.
        Shadows.shadowOf(login).receiveResult(new Intent(login, ChoiceCountryCodeActivity.class),
                Shadows.shadowOf(choice).getResultCode(), Shadows.shadowOf(choice).getResultIntent());
        // Picking a country must fill in both the dialing code and the country name.
        assertEquals("+61", ((TextView) login.findViewById(R.id.code_tv)).getText().toString());
        assertEquals("Australia", ((TextView) login.findViewById(R.id.counrty_tv)).getText().toString());
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; a view that is
     * neither a TextView nor a ViewGroup counts as a miss.
     */
    private static boolean containsText(View v, String text) {
        if (v instanceof TextView) {
            return text.contentEquals(((TextView) v).getText());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (containsText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void forcedUpdateCannotBeDismissed() {
        // The server now reports a newer version, and the login screen shows it in a dialog titled
        // with that version name.
        server.setLatestVersion(122, "1.2.2", "http://127.0.0.1/app.apk", "Please update", true);
        Activity login = await(click(start(), R.id.start_login));
        AppDriver.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.2.2", dialog.getTitleView().getText().toString());
        // The dialog must still be showing after a back press.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }
}
