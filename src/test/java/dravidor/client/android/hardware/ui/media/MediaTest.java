/*
 * Tests the avatar flow from the profile screen: the album picker's grid and folders, choosing
 * several photos, preview, cropping, camera capture and the full-screen avatar view. setUp starts
 * a PetServer, signs up, registers MediaProvider under the media authority and builds
 * AccountInfoActivity. addPhotos then fills the provider with rows that point at real image files.
 * Screens that the profile starts for a result are built with open, and their results are passed
 * back by hand through ShadowActivity.receiveResult. Images are checked by bitmap size, which
 * NATIVE graphics mode decodes from real pixels.
 */
package dravidor.client.android.hardware.ui.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.entity.ImageFolder;
import dravidor.client.android.hardware.ui.me.AccountInfoActivity;
import dravidor.client.android.hardware.ui.media.gallery.MultiMediaSelectorActivity;
import dravidor.client.android.hardware.ui.media.gallery.PreviewImagesActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Picking, previewing, cropping and showing pictures, from the profile screen's avatar row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /**
     * A new server for each test, started in setUp and stopped in tearDown.
     */
    private PetServer server;
    /**
     * The AccountInfoActivity that every test starts from, built again in each setUp.
     */
    private Activity profile;

    /** Robolectric's MediaStore: the "media" provider over an SQLite table of image rows. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, new for each provider instance, so rows
            // from one test never reach the next.
            db = SQLiteDatabase.create(null);
            // The columns follow MediaStore's image columns; addPhotos fills only _data,
            // _display_name, date_modified and _size.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, date_modified INTEGER,"
                    + " mime_type TEXT, orientation INTEGER, _size INTEGER, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the external images URI is answered; any other URI gets a null cursor.
            if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                return null;
            }
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("images");
            return builder.query(db, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI, so the first insert returns the images URI
            // ending in /1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // delete and update change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AppDriver.signUp(server, "13800000011", "secret1");
        // media is MediaStore's authority, so the app's queries on MediaStore image URIs reach
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The profile is built after sign-up, so it opens with a logged-in account.
        profile = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Writes count JPEG photos to disk and puts them into the MediaStore, newest last. */
    private static void addPhotos(int count) throws Exception {
        // Every photo goes into one DCIM folder under the app's cache dir, so the picker finds a
        // single folder.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            // Width 200 + i tells the photos apart by their bitmaps: photo0 is 200 wide and photo1
            // is 201.
            Bitmap bitmap = Bitmap.createBitmap(200 + i, 100, Bitmap.Config.ARGB_8888);
            File file = new File(dir, "photo" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ContentValues values = new ContentValues();
            values.put("_data", file.getPath());
            values.put("_display_name", file.getName());
            // date_modified 1000 + i makes each later photo newer, so with three photos photo2
            // holds grid position 0 and photo0 holds position 2.
            values.put("date_modified", 1000 + i);
            values.put("_size", 4096);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Clicks every TextView whose whole text matches, going on after a hit, and clicks the
     * TextView itself rather than an ancestor.
     */
    private static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** Taps the avatar row and the sheet's button (0 camera, 1 album). */
    private void chooseAvatarSource(int index) {
        profile.findViewById(R.id.icon_layout).performClick();
        // The sheet is a dialog and needs a short idle before it can be read.
        AppDriver.idle(100);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Index 0 picks the pet_text_36 button, and any other index picks pet_text_108.
        clickText(sheet.getWindow().getDecorView(), profile.getString(index == 0 ? R.string.pet_text_36 : R.string.pet_text_108));
        AppDriver.idle(100);
    }

    private static <T extends Activity> T open(ShadowActivity.IntentForResult started, Class<T> type) {
        // Fails on a started screen of another class before anything is built.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private static RecyclerView grid(Activity picker) {
        final RecyclerView grid = (RecyclerView) picker.findViewById(R.id.grid);
        // The adapter fills once the photos are read; the 100 ms idle after that lets the
        // RecyclerView lay out, so view holders exist for tapCell.
        AppDriver.until(() -> grid.getAdapter().getItemCount() > 0);
        AppDriver.idle(100);
        return grid;
    }

    /** Taps a grid cell (id 0) or a view in it; taps less than 500 ms apart count as one. */
    private static void tapCell(RecyclerView grid, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the cell must be on screen.
        View item = grid.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? item : item.findViewById(id)).performClick();
        AppDriver.idle(600);
    }

    @Test
    public void pickerListsPhotosByFolder() throws Exception {
        addPhotos(61);
        ShadowActivity shadow = Shadows.shadowOf(profile);
        chooseAvatarSource(1);
        Activity picker = open(shadow.getNextStartedActivityForResult(), MultiMediaSelectorActivity.class);
        RecyclerView grid = grid(picker);
        TextView category = (TextView) picker.findViewById(R.id.category_btn);
        assertEquals(picker.getString(R.string.pet_text_130), category.getText().toString());
        // Of the 61 photos, the grid holds 60 cells.
        assertEquals(60, grid.getAdapter().getItemCount());

        category.performClick();
        ListView folders = (ListView) ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // The folder list has two entries, and entry 1 is the folder holding all 61 photos.
        assertEquals(2, folders.getCount());
        assertEquals(61, ((ImageFolder) folders.getItemAtPosition(1)).size);
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        AppDriver.idle(300);
        // Choosing entry 1 sets the category button to the all string, in place of pet_text_130.
        assertEquals(picker.getString(R.string.all), category.getText().toString());
    }

    @Test
    public void selectingTwoAndConfirmingReturnsBoth() throws Exception {
        addPhotos(3);
        // Clearing the started intents makes the next one read below the picker's.
        Shadows.shadowOf(profile).clearNextStartedActivities();
        ((AccountInfoActivity) profile).getPickerModule().launchMultilPickerForResult(9, null);
        Activity picker = open(Shadows.shadowOf(profile).getNextStartedActivityForResult(), MultiMediaSelectorActivity.class);
        RecyclerView grid = grid(picker);
        // Tapping the checkmark selects a cell without opening the preview; positions 0 and 2 are
        // photo2 and photo0.
        tapCell(grid, 0, R.id.checkmark_layout);
        tapCell(grid, 2, R.id.checkmark_layout);
        ((TitleBar) picker.findViewById(R.id.titleBar)).getRightView().performClick();

        assertTrue(picker.isFinishing());
        List<String> result = Shadows.shadowOf(picker).getResultIntent().getStringArrayListExtra(MultiMediaSelectorActivity.EXTRA_RESULT);
        assertEquals(2, result.size());
        // The result lists the photos in the order they were chosen.
        assertTrue(result.get(0).endsWith("photo2.jpg"));
        assertTrue(result.get(1).endsWith("photo0.jpg"));
    }

    @Test
    public void previewShowsTheTappedImage() throws Exception {
        addPhotos(2);
        ((AccountInfoActivity) profile).getPickerModule().launchMultilPickerForResult(9, null);
        Activity picker = open(Shadows.shadowOf(profile).getNextStartedActivityForResult(), MultiMediaSelectorActivity.class);
        RecyclerView grid = grid(picker);
        // Tapping the whole cell, not its checkmark, opens the preview on that image.
        tapCell(grid, 1, 0);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(picker).getNextStartedActivityForResult();
        final Activity preview = open(started, PreviewImagesActivity.class);
        // The title gives the tapped position among all photos, so position 1 of 2 reads 2/2.
        assertEquals("2/2", ((TitleBar) preview.findViewById(R.id.titleBar)).getTitleView().getText().toString());
        // the second cell is the older photo0, 200 wide (photo1 is 201)
        AppDriver.until(() -> isBitmap(currentPage(preview), 200, 100));
    }

    @Test
    public void avatarFromAlbumIsCroppedToAFile() throws Exception {
        addPhotos(1);
        ShadowActivity shadow = Shadows.shadowOf(profile);
        chooseAvatarSource(1);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        Activity picker = open(pick, MultiMediaSelectorActivity.class);
        // A plain tap on a cell in the avatar picker ends the picker with that photo.
        tapCell(grid(picker), 0, 0);
        AppDriver.until(picker::isFinishing);
        // The picker's result is handed back to the profile by hand, and the profile then starts
        // the crop screen.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        final Activity cropper = open(crop, PhotoCropActivity.class);
        // The crop screen gets time to load the image before the crop is confirmed.
        AppDriver.idle(500);
        ((TitleBar) cropper.findViewById(R.id.titleBar)).getRightView().performClick();
        AppDriver.until(cropper::isFinishing);
        Uri file = Shadows.shadowOf(cropper).getResultIntent().getData();
        assertTrue(new File(file.getPath()).length() > 0);
    }

    @Test
    public void avatarFromCameraGoesToCrop() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // A resolver entry for ACTION_IMAGE_CAPTURE gives the profile a camera activity to find
        // when it builds its capture intent.
        Shadows.shadowOf(profile.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Marks external storage as mounted, so a photo file can be placed there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowActivity shadow = Shadows.shadowOf(profile);
        chooseAvatarSource(0);
        ShadowActivity.IntentForResult shot = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes through the content URI that the app grants it
        assertEquals("content", out.getScheme());
        // Writing a 100 by 100 JPEG through the content URI does the camera app's part.
        try (java.io.OutputStream file = profile.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        // The camera's result carries no data; the photo is found through the URI given in
        // EXTRA_OUTPUT.
        shadow.receiveResult(shot.intent, Activity.RESULT_OK, null);
        Activity cropper = open(shadow.getNextStartedActivityForResult(), PhotoCropActivity.class);
        // The cropper receives the captured file: its last path segment matches the output URI's.
        assertEquals(out.getLastPathSegment(), cropper.getIntent().getData().getLastPathSegment());
        AppDriver.until(() -> isBitmap(cropper.findViewById(R.id.crop_image), 100, 100));
        assertFalse(cropper.isFinishing());
    }

    @Test
    public void avatarTapShowsItFullScreen() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicReference<Object> done = new AtomicReference<>();
        UserController.getInstance().updateAvatar(AccountManager.getInstance().getLoginAccount(),
                server.putFile("avatar.png", png.toByteArray()), new Listener<Boolean>() {
                    @Override
                    public void onNext(Controller controller, Boolean result) {
                        done.set(result);
                    }
                });
        AppDriver.until(() -> done.get() != null);
        // Tapping the avatar image opens the full-screen viewer.
        profile.findViewById(R.id.icon_iv).performClick();
        Activity show = AppDriver.next(profile);
        assertEquals(ShowImagesActivity.class, show.getClass());
        ViewPager pager = show.findViewById(R.id.viewPager);
        // The viewer's first page must show the uploaded 30 by 20 image.
        AppDriver.until(() -> pager.getChildCount() > 0 && isBitmap(pager.getChildAt(0), 30, 20));
        assertFalse(show.isFinishing());
    }

    private static boolean isBitmap(View image, int width, int height) {
        // A null view, or a drawable that is not a BitmapDrawable, counts as no match rather than
        // failing.
        android.graphics.drawable.Drawable d = image == null ? null : ((android.widget.ImageView) image).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width
                && ((BitmapDrawable) d).getBitmap().getHeight() == height;
    }

    /** The image view of the preview's current page. */
    private static View currentPage(Activity preview) {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<item id>, and the item
        // id is the position by default, so the current page's fragment is found under that tag.
        int item = ((ViewPager) preview.findViewById(R.id.viewPager)).getCurrentItem();
        android.support.v4.app.Fragment page = ((android.support.v4.app.FragmentActivity) preview).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + item);
        // Gives null while the page or its view is not yet made, which isBitmap treats as no
        // match, so the wait in previewShowsTheTappedImage keeps going.
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.subsamplingScaleImageView);
    }
}
