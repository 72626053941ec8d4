/*
 * Robolectric tests that walk the pet screens under the app's Me tab against a PetServer started
 * for each test: adding a pet through the form (photo, name, gender, a breed picked over two list
 * screens, birthday), listing pets, renaming and weighing, refusing a blank name, deleting, and
 * choosing a food. Each test signs up its own phone number and often seeds a pet through
 * PetController before launching, then clicks from the main screen down to the screen under test.
 * Results of started screens are handed back with receiveResult, since Robolectric does not
 * deliver one activity's result to another by itself. Saved values are checked again on a newly
 * opened screen, so they cannot come from the old screen's fields.
 */
package dravidor.client.android.hardware.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.shadows.ShadowDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.ActivitiesHelper;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.ui.main.MainActivity;
import dravidor.client.android.hardware.ui.me.MyPetListActivity;
import dravidor.client.android.hardware.ui.pet.PetBreedChoiceOneActivity;
import dravidor.client.android.hardware.ui.pet.PetBreedChoiceThreeActivity;
import dravidor.client.android.hardware.ui.pet.PetFoodListActivity;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PetScreensTest {
    /**
     * Assigned anew in setUp before each test and stopped in tearDown; JUnit runs tearDown even
     * after a failed test, so no server is left running.
     */
    private PetServer server;

    @Before
    public void setUp() {
        // finished screens are never destroyed here, so they would stay on the app's screen stack
        for (Activity a; (a = ActivitiesHelper.getInstance().getTopActivity()) != null; ) {
            ActivitiesHelper.getInstance().removeActivity(a);
        }
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the main screen with its Me tab selected, not a new screen, and callers find
     * pets_layout on it. A null phone skips sign-up, for tests that signed up and seeded a pet
     * through the login account before the app was launched.
     */
    private Activity meTab(String phone) {
        if (phone != null) {
            AppDriver.signUp(server, phone, "secret1");
        }
        Activity launcher = AppDriver.launch();
        // Gives the launcher this time to start the main screen before next asks for it.
        AppDriver.idle(1500);
        Activity main = AppDriver.next(launcher);
        main.findViewById(R.id.me).performClick();
        AppDriver.idle(500);
        return main;
    }

    /** Answers the request that {@code from} started last with the given result. */
    private static Intent answer(Activity from, Intent data) {
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        Shadows.shadowOf(from).receiveResult(started, Activity.RESULT_OK, data);
        AppDriver.idle(100);
        return started;
    }

    /** Clicks the popup's sure button after setting its pickers. */
    private static void choose(int... values) {
        // The popup that the last tapped row opened; its content holds a header at child 0, whose
        // last child confirms, and the picker wheels at child 1.
        PopupWindow window = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup content = (ViewGroup) window.getContentView();
        ViewGroup wheels = (ViewGroup) content.getChildAt(1);
        // i walks every child of the wheel row and v only the NumberPickers, so other children are
        // skipped and values are used in order: choose(2020, 3, 7) fills three wheels shown as
        // 2020-3-7, and choose(4, 5) fills two wheels shown as 4.5kg. Fewer values than pickers
        // throw ArrayIndexOutOfBoundsException; extra values are ignored.
        for (int i = 0, v = 0; i < wheels.getChildCount(); i++) {
            if (wheels.getChildAt(i) instanceof NumberPicker) {
                ((NumberPicker) wheels.getChildAt(i)).setValue(values[v++]);
            }
        }
        ViewGroup header = (ViewGroup) content.getChildAt(0);
        header.getChildAt(header.getChildCount() - 1).performClick();
        AppDriver.idle(100);
    }

    @Test
    public void addedPetWithPhotoNameGenderBreedBirthdayShowsInThePetList() throws Exception {
        // No pet is seeded for this account, so the pets row opens the add form rather than the
        // pet list.
        Activity main = meTab("13800000003");
        main.findViewById(R.id.pets_layout).performClick();
        Activity add = AppDriver.next(main);
        assertEquals(AddPetActivity.class, add.getClass());

        // An 8x8 JPEG in the cache dir gives onPickerImage a real file Uri, bypassing the image
        // picker.
        File photo = new File(add.getCacheDir(), "pet.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        ((AddPetActivity) add).onPickerImage(Uri.fromFile(photo));
        ((EditText) add.findViewById(R.id.petname_edit)).setText("Lucky");
        // Picks the girl gender, which the edit screen later shows as MM.
        add.findViewById(R.id.girl_layout).performClick();

        add.findViewById(R.id.breed_layout).performClick();
        // peek leaves the intent queued for AppDriver.next; it is kept to hand the races screen's
        // result back to the form later.
        Intent toRaces = Shadows.shadowOf(add).peekNextStartedActivity();
        Activity races = AppDriver.next(add);
        assertEquals(PetBreedChoiceOneActivity.class, races.getClass());
        // The server offers two races, and the list fills only after its answer arrives, so the
        // test waits for the count.
        AppDriver.until(() -> ((ListView) races.findViewById(R.id.breed_recycler_view)).getCount() == 2);
        ListView raceList = races.findViewById(R.id.breed_recycler_view);
        raceList.performItemClick(null, 0, 0);
        Intent toBreeds = Shadows.shadowOf(races).peekNextStartedActivity();
        Activity breeds = AppDriver.next(races);
        assertEquals(PetBreedChoiceThreeActivity.class, breeds.getClass());
        RecyclerView breedList = breeds.findViewById(R.id.pinned_section_list_view);
        AppDriver.until(() -> breedList.getAdapter().getItemCount() == 7);
        // RecyclerView creates row views only when laid out; measuring with 0 specs (UNSPECIFIED)
        // and a 480x2000 layout makes the rows exist, so getChildAt(0) is not null.
        breedList.measure(0, 0);
        breedList.layout(0, 0, 480, 2000);
        View first = breedList.getChildAt(0);
        assertEquals("Beagle", ((TextView) first.findViewById(R.id.name)).getText().toString());
        first.performClick();
        // Results go back by hand, innermost first: the breed screen's result goes to the races
        // screen, and only then is the races screen's own result read and given to the form, which
        // shows the breed.
        Intent chosen = Shadows.shadowOf(breeds).getResultIntent();
        Shadows.shadowOf(races).receiveResult(toBreeds, Activity.RESULT_OK, chosen);
        Shadows.shadowOf(add).receiveResult(toRaces, Activity.RESULT_OK,
                Shadows.shadowOf(races).getResultIntent());
        AppDriver.idle(100);
        assertEquals("Beagle", ((TextView) add.findViewById(R.id.choice_breed)).getText().toString());

        add.findViewById(R.id.birthday_layout).performClick();
        choose(2020, 3, 7);
        assertEquals("2020-3-7", ((TextView) add.findViewById(R.id.choice_birthday)).getText().toString());

        add.findViewById(R.id.done_button).performClick();
        // No toast means the form's checks passed.
        assertNull(ShadowToast.getLatestToast());
        // the photo goes up first, then the pet is added and the form closes
        AppDriver.until(add::isFinishing);
        AppDriver.idle(600);
        main.findViewById(R.id.pets_layout).performClick();
        Activity list = AppDriver.next(main);
        assertEquals(MyPetListActivity.class, list.getClass());
        RecyclerView pets = list.findViewById(R.id.pets_recycler_view);
        // The adapter counts two items for the one pet added, and the pet's row is child 0.
        AppDriver.until(() -> pets.getAdapter().getItemCount() == 2);
        pets.measure(0, 0);
        pets.layout(0, 0, 480, 2000);
        assertEquals("Lucky", ((TextView) pets.getChildAt(0).findViewById(R.id.nickname)).getText().toString());
        // the uploaded photo became the pet's icon; the edit screen reads gender, breed and birthday back from the
        // server, which names breeds from assets/breeds (Beagle, id 101, is 比格犬 there)
        assertTrue(AccountManager.getInstance().getLoginAccount().getPets().get(0).icon.startsWith(server.base() + "/files/"));
        pets.getChildAt(0).performClick();
        Activity info = AppDriver.next(list);
        // The birthday entered as 2020-3-7 comes back shown as 2020/3/7.
        AppDriver.until(() -> "MM".equals(text(info, R.id.gender)) && "比格犬".equals(text(info, R.id.breed))
                && "2020/3/7".equals(text(info, R.id.birthday)));
    }

    /** Adds a pet through the app's controller, as AddPetActivity does after its upload. */
    private void seedPet(String name) {
        // AtomicReference gives the anonymous listener a slot it can write, as captured locals
        // must be effectively final; it takes TRUE or FALSE on an answer and the ClientException
        // on an error, so the wait ends either way.
        AtomicReference<Object> done = new AtomicReference<>();
        // Needs a login account, so callers sign up first; seeding before launch means the account
        // already owns the pet when the app first loads it.
        PetController.getInstance().addPet(AccountManager.getInstance().getLoginAccount(), name, "", 1, 101, "2020-3-7",
                new Listener<Boolean>() {
                    @Override
                    public void onNext(Controller controller, Boolean result) {
                        done.set(result);
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        done.set(e);
                    }
                });
        AppDriver.until(() -> done.get() != null);
        // Fails on FALSE and on an error, with the exception shown in the message.
        assertEquals(Boolean.TRUE, done.get());
    }

    /** Me tab, pets row, then the first pet of the list. */
    private Activity openFirstPet(Activity main) {
        main.findViewById(R.id.pets_layout).performClick();
        Activity list = AppDriver.next(main);
        assertEquals(MyPetListActivity.class, list.getClass());
        RecyclerView pets = list.findViewById(R.id.pets_recycler_view);
        AppDriver.until(() -> pets.getAdapter().getItemCount() == 2);
        pets.measure(0, 0);
        pets.layout(0, 0, 480, 2000);
        pets.getChildAt(0).performClick();
        return AppDriver.next(list);
    }

    /**
     * Works for EditText fields too, since EditText is a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void petListShowsTheAccountsPets() {
        AppDriver.signUp(server, "13800000004", "secret1");
        seedPet("Lucky");
        Activity main = meTab(null);
        main.findViewById(R.id.pets_layout).performClick();
        Activity list = AppDriver.next(main);
        RecyclerView pets = list.findViewById(R.id.pets_recycler_view);
        AppDriver.until(() -> pets.getAdapter().getItemCount() == 2);
        pets.measure(0, 0);
        pets.layout(0, 0, 480, 2000);
        assertEquals("Lucky", ((TextView) pets.getChildAt(0).findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void editNameAndWeightAreKeptByTheServer() {
        AppDriver.signUp(server, "13800000005", "secret1");
        seedPet("Lucky");
        Activity main = meTab(null);
        Activity info = openFirstPet(main);
        assertEquals(EditPetInfoActivity.class, info.getClass());
        // Waits for the server's pet to fill the screen before editing it.
        AppDriver.until(() -> "Lucky".equals(text(info, R.id.name)));

        info.findViewById(R.id.name_layout).performClick();
        Activity name = AppDriver.next(info);
        ((EditText) name.findViewById(R.id.edit)).setText("Bobby");
        ((TitleBar) name.findViewById(R.id.titleBar)).getRightView().performClick();
        assertTrue(name.isFinishing());
        info.findViewById(R.id.weight_layout).performClick();
        // Two wheels, 4 then 5, read back as 4.5kg.
        choose(4, 5);
        assertEquals("4.5kg", text(info, R.id.weight));
        // Gives pending work 500 ms before the screen is closed.
        AppDriver.idle(500);

        // Closes the screen and opens a new one, so the values checked cannot come from this
        // screen's fields.
        info.finish();
        Activity again = openFirstPet(main);
        AppDriver.until(() -> "Bobby".equals(text(again, R.id.name)) && "4.5kg".equals(text(again, R.id.weight)));
    }

    @Test
    public void emptyNameIsRefused() {
        AppDriver.signUp(server, "13800000006", "secret1");
        seedPet("Lucky");
        Activity info = openFirstPet(meTab(null));
        AppDriver.until(() -> "Lucky".equals(text(info, R.id.name)));
        info.findViewById(R.id.name_layout).performClick();
        Activity name = AppDriver.next(info);
        ((EditText) name.findViewById(R.id.edit)).setText("   ");
        ((TitleBar) name.findViewById(R.id.titleBar)).getRightView().performClick();
        assertEquals(name.getString(R.string.pet_text_797), ShadowToast.getTextOfLatestToast());
        assertTrue(!name.isFinishing());
    }

    @Test
    public void deletedPetLeavesTheList() {
        AppDriver.signUp(server, "13800000007", "secret1");
        seedPet("Lucky");
        Activity main = meTab(null);
        Activity info = openFirstPet(main);
        AppDriver.until(() -> "Lucky".equals(text(info, R.id.name)));
        info.findViewById(R.id.delete_pet).performClick();
        AppDriver.idle(100);
        // the dialog's second button (pet_text_48) carries the delete
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        AppDriver.until(info::isFinishing);
        AppDriver.idle(600);
        main.findViewById(R.id.pets_layout).performClick();
        // With the pet gone, the pets row opens the add form again, as for a new account.
        assertEquals(AddPetActivity.class, AppDriver.next(main).getClass());
    }

    @Test
    public void foodChosenFromTheRacesFoodListIsKeptForThePet() {
        AppDriver.signUp(server, "13800000008", "secret1");
        seedPet("Lucky");
        Activity main = meTab(null);
        Activity info = openFirstPet(main);
        AppDriver.until(() -> "Lucky".equals(text(info, R.id.name)));
        info.findViewById(R.id.food_layout).performClick();
        // Kept to deliver the food list's result back to the edit screen by hand.
        Intent toFoods = Shadows.shadowOf(info).peekNextStartedActivity();
        Activity foods = AppDriver.next(info);
        assertEquals(PetFoodListActivity.class, foods.getClass());
        RecyclerView list = foods.findViewById(R.id.recycler_view);
        // Three foods; row 1, not row 0, is Puppy Lamb.
        AppDriver.until(() -> list.getAdapter().getItemCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("Puppy Lamb", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        list.getChildAt(1).performClick();
        // Clicking a food finishes the list with its choice as the result.
        AppDriver.until(foods::isFinishing);
        Shadows.shadowOf(info).receiveResult(toFoods, Activity.RESULT_OK, Shadows.shadowOf(foods).getResultIntent());
        AppDriver.idle(600);

        info.finish();
        Activity again = openFirstPet(main);
        AppDriver.until(() -> "Puppy Lamb".equals(text(again, R.id.food)));
    }
}
