/*
 * Checks the Me tab flows of a signed-in account: editing the profile through its sub-screens,
 * opening About from settings, and logging out. Each test signs up on a fresh PetServer, launches
 * the app and taps the Me tab. From there, click and await move forward through the started
 * screens, and returnResult hands a finished child's result back by hand. The find and clickRow
 * helpers search view trees by type and text, so rows can be tapped by their label. The profile
 * test finally compares the reopened screen with the server's copy, fetched through
 * UserController.
 */
package dravidor.client.android.hardware.ui.me;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;


import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.bean.UserInfoBean;
import dravidor.client.android.hardware.library.message.MessageReceiverImpl;
import dravidor.client.android.hardware.ui.login.StartActivity;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The signed-in user's jobs under Me: account screen and its editors, settings, about, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {
    private PetServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs up, starts the app and opens the Me tab of the main screen. */
    private Activity me() {
        AppDriver.signUp(server, "13900000001", "secret1");
        // next(launch()) is the main screen, because signing up left a logged-in account.
        Activity main = AppDriver.next(launch());
        click(main, R.id.me);
        return main;
    }

    private static Activity launch() {
        Activity launcher = AppDriver.launch();
        AppDriver.idle(1500);
        return launcher;
    }

    /**
     * Waits for the started intent, builds the screen, and then lets its start-up work run for 300
     * ms.
     */
    private static Activity await(Activity from) {
        AppDriver.until(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Activity next = AppDriver.next(from);
        AppDriver.idle(300);
        return next;
    }

    private static Activity click(Activity a, int id) {
        // Waiting 500 ms before the tap keeps it outside the window in which the app ignores a
        // second tap. The 100 ms afterwards lets the tap's effects, such as a dialog or popup,
        // appear.
        AppDriver.idle(500);
        a.findViewById(id).performClick();
        AppDriver.idle(100);
        return a;
    }

    /** Hands the result of {@code child} back to the screen that started it, as the system would. */
    private static void returnResult(Activity parent, Activity child) {
        // A child's result is final only once the child is finishing. The child's own intent is
        // passed as the request, together with the child's result code and data.
        AppDriver.until(child::isFinishing);
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
    }

    /**
     * Collects, depth first and parent before children, every view of the given type whose text
     * equals text, or every view of that type when text is null. Returns the first match, or null
     * when there is none. A non-null text needs a TextView type, because each match is cast to
     * TextView.
     */
    private static View find(View root, Class<?> type, String text, List<View> all) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            all.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, text, all);
            }
        }
        return all.isEmpty() ? null : all.get(0);
    }

    private static void clickRow(Activity a, int listId, String text) {
        RecyclerView list = (RecyclerView) a.findViewById(listId);
        // The list is measured and laid out on every poll, because rows are created only by layout
        // and the data may still be loading.
        AppDriver.until(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            return find(list, TextView.class, text, new ArrayList<>()) != null;
        });
        View row = find(list, TextView.class, text, new ArrayList<>());
        // Climbs from the matched label to the list's direct child, so the click goes to the row
        // itself.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editedProfileIsShownAfterReopeningTheAccountScreen() {
        Activity main = me();
        Activity info = await(click(main, R.id.account_info_layout));

        Activity nick = await(click(info, R.id.nickName_layout));
        ((EditText) nick.findViewById(R.id.edit)).setText("Nina");
        // The right title button saves and closes the editor, which the next line checks.
        click(nick, R.id.rightTextView);
        assertTrue(nick.isFinishing());

        Activity gender = await(click(info, R.id.gender_layout));
        click(gender, R.id.boy_layout);
        assertTrue(gender.isFinishing());

        Activity age = await(click(info, R.id.age_layout));
        click(age, R.id.age_layout);
        // The age picker opens in its own window rather than in the activity, and the newest root
        // view in the window manager's list is that popup.
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        View popup = windows.get(windows.size() - 1);
        ((NumberPicker) find(popup, NumberPicker.class, null, new ArrayList<>())).setValue(Calendar.getInstance().get(Calendar.YEAR) - 5);
        // The picker was set to the current year minus five, so after confirming, the account
        // screen should show an age of 5 in the pet_text_812 format.
        find(popup, TextView.class, age.getString(R.string.sure), new ArrayList<>()).performClick();
        click(age, R.id.rightTextView);
        assertTrue(age.isFinishing());

        Activity location = await(click(info, R.id.city_layout));
        // Location is chosen in two steps: picking a region row starts a second list holding that
        // region's cities.
        clickRow(location, R.id.cities_recycler_view, "Texas");
        Activity city = await(location);
        clickRow(city, R.id.cities_recycler_view, "Houston");
        // Results travel back one level at a time: from the city list to the region list, then
        // from the region list to the account screen.
        returnResult(location, city);
        returnResult(info, location);
        // Gives the account screen time to act on the returned location before it is closed and
        // opened again.
        AppDriver.idle(1000);
        info.finish();
        Activity reopened = await(click(main, R.id.account_info_layout));
        // The city label joins region and city with a space, and it is polled because it fills in
        // after the screen starts.
        AppDriver.until(() -> text(reopened, R.id.city_tv).equals("Texas Houston"));
        assertEquals("Nina", text(reopened, R.id.nickName_tv));
        assertEquals(reopened.getString(R.string.pet_text_938), text(reopened, R.id.gender_tv));
        assertEquals(String.format(reopened.getString(R.string.pet_text_812), 5), text(reopened, R.id.age_tv));
        // The screen shows the phone's copy; the server's copy holds the same edits.
        AtomicReference<UserInfoBean> fetched = new AtomicReference<>();
        UserController.getInstance().getMyUserInfo(AccountManager.getInstance().getLoginAccount(), false, new Listener<UserInfoBean>() {
            @Override
            public void onNext(Controller controller, UserInfoBean result) {
                fetched.set(result);
            }
        });
        AppDriver.until(() -> fetched.get() != null);
        assertEquals("Nina", fetched.get().user.nickName);
        assertEquals(1, fetched.get().user.gender);
        // Only a positive city id is required; the exact id is the server's choice.
        assertTrue(fetched.get().user.cityId > 0);
    }

    @Test
    public void aboutOpensFromSettings() {
        Activity setting = await(click(me(), R.id.setting_layout));
        Activity about = await(click(setting, R.id.about_layout));
        assertEquals(AboutActivity.class, about.getClass());
        assertEquals("v 1.2.1", text(about, R.id.type));
    }

    @Test
    public void logOutReturnsToStartScreen() {
        Activity setting = await(click(me(), R.id.setting_layout));
        long uid = AccountManager.getInstance().getLoginAccount().getUid();
        // Waits until the message socket is logged in on both ends, so the server can see the
        // logout that follows.
        AppDriver.until(() -> server.sockets().online(uid) && MessageReceiverImpl.getInstance().isLogin());
        click(setting, R.id.logout_layout);
        com.afollestad.materialdialogs.MaterialDialog dialog =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        AppDriver.idle(300);
        // After logging out, the stored account is a visitor account.
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
        Activity start = AppDriver.next(setting);
        assertEquals(StartActivity.class, start.getClass());
        // The server's record of this uid's logout may arrive after the screen change, so it is
        // polled for.
        AppDriver.until(() -> server.sockets().logouts().contains(uid));
    }
}
