/*
 * Robolectric tests drive the app against an in-process PetServer. Each test signs up a new phone
 * number, launches the app and waits until the socket session is up on both ends. Most then open
 * the chat with HELPER, act through its views, and poll until the server's socket record and the
 * local message store agree. setUp starts a server for every test. tearDown stops it and clears
 * the app-wide singletons of this test's screens, so that state shared through those singletons
 * does not leak into the next test.
 */
package dravidor.client.android.hardware.ui.message;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.google.gson.JsonPrimitive;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import callara.client.android.support.EventBusUtil;
import callara.client.android.utils.ActivitiesHelper;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.AdBean;
import dravidor.client.android.hardware.library.bean.AdListBean;
import dravidor.client.android.hardware.library.store.local.cache.CacheResult;
import dravidor.client.android.hardware.library.store.local.db.MessageDBStore;
import dravidor.client.android.hardware.library.db.dao.MessageModel;
import dravidor.client.android.hardware.library.message.MessageReceiverImpl;
import dravidor.client.android.hardware.ui.face.emoji.Custom;
import dravidor.client.android.hardware.ui.login.StartActivity;
import dravidor.client.android.hardware.ui.main.MainActivity;

import standin.PetServer;
import standin.PetSocketServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserMessageActivityTest {
    /**
     * Peer id of the chat that openHelperChat opens; stored() reads messages with it, and HELPER +
     * 1 serves as a second, different sender.
     */
    private static final long HELPER = PetSocketServer.HELPER_UID;
    private PetServer server;
    /**
     * Set by startLoggedIn, so tests read it only after calling that method.
     */
    private long uid;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    /**
     * The app's singletons outlive each test's Application: let the event buses deliver what the
     * closing socket posts (a bus whose main-thread post is dropped with the looper delivers nothing
     * more) and drop this test's screens from them.
     */
    @After
    public void tearDown() throws InterruptedException {
        server.stop();
        // Ten rounds of a 50 ms sleep and AppDriver.idle(50) take at least 500 ms of wall time,
        // with the main looper run between sleeps.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            AppDriver.idle(50);
        }
        // Bus registration is checked first, so only screens that subscribed are unregistered from
        // the message bus and the common bus.
        for (Activity a : ActivitiesHelper.getInstance().getTargetActivity(Activity.class)) {
            for (EventBus bus : new EventBus[]{EventBusUtil.getInstance().getMessageEventBus(), EventBusUtil.getInstance().getCommonEventBus()}) {
                if (bus.isRegistered(a)) {
                    bus.unregister(a);
                }
            }
            ActivitiesHelper.getInstance().removeActivity(a);
        }
    }

    /**
     * Order matters: the account must exist on the server before launch, and the launcher gets
     * 1500 ms of idling before the next screen is taken as main.
     */
    private Activity startLoggedIn(String phone) {
        AppDriver.signUp(server, phone, "secret1");
        Activity launcher = AppDriver.launch();
        AppDriver.idle(1500);
        Activity main = AppDriver.next(launcher);
        uid = AccountManager.getInstance().getLoginAccount().getUid();
        // Waits on both ends, the server's socket registry and the client's receiver flag, so that
        // later sends and pushes find the session up.
        AppDriver.until(() -> server.sockets().online(uid) && MessageReceiverImpl.getInstance().isLogin());
        return main;
    }

    /**
     * Goes through the "me" tab to the helper entry and fails the test unless the opened screen is
     * UserMessageActivity.
     */
    private Activity openHelperChat(Activity main) {
        main.findViewById(R.id.me).performClick();
        AppDriver.idle(500);
        main.findViewById(R.id.hardware_helper_layout).performClick();
        Activity chat = AppDriver.next(main);
        assertEquals(UserMessageActivity.class, chat.getClass());
        return chat;
    }

    /**
     * Fills the input and clicks add_btn; in the camera test the same button is clicked with no
     * text before the camera item.
     */
    private static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_edit)).setText(text);
        chat.findViewById(R.id.add_btn).performClick();
    }

    private List<MessageModel> stored() {
        // Re-read on every call, so predicates passed to AppDriver.until see each status change as
        // it is stored; status 1 is waited on as sent and -1 as refused.
        return AccountManager.getInstance().getLoginAccount().getDBStoreManager().getMessageDBStore().getMessages(1, HELPER, 0, 50);
    }

    @Test
    public void socketSessionComesUpAfterLogin() {
        startLoggedIn("13800000011");
        assertTrue(server.sockets().online(uid));
    }

    @Test
    public void textAndEmojiToHelperAreStoredAsSent() {
        Activity chat = openHelperChat(startLoggedIn("13800000012"));
        type(chat, "hello helper");
        chat.findViewById(R.id.face_btn).performClick();
        AppDriver.idle(300);
        RecyclerView faces = chat.findViewById(R.id.Emoji_GridView);
        // The list has no size until it is measured and laid out, so it has no child views before
        // this; 700 by 300 exact makes room for at least the first cell.
        faces.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        faces.layout(0, 0, 700, 300);
        // The first cell is expected to be Custom.DATA[0], whose emoji string is asserted as the
        // second sent content.
        faces.getChildAt(0).performClick();
        chat.findViewById(R.id.add_btn).performClick();
        // Both the server count and both stored statuses are awaited, because the server can
        // receive a message before its row is marked sent.
        AppDriver.until(() -> server.sockets().messages().size() == 2 && stored().size() == 2
                && stored().get(0).getStatus() == 1 && stored().get(1).getStatus() == 1);
        assertEquals(new JsonPrimitive("hello helper"), server.sockets().messages().get(0).content);
        assertEquals(new JsonPrimitive(Custom.DATA[0].getEmoji()), server.sockets().messages().get(1).content);
        assertEquals(HELPER, server.sockets().messages().get(1).to);
    }

    /** The microphone gives 16 kHz 16-bit mono audio in real time (32 bytes a millisecond). */
    @Test
    public void heldVoiceButtonSendsAnMp3VoiceMessage() throws Exception {
        Activity chat = openHelperChat(startLoggedIn("13800000019"));
        // Each read sleeps one millisecond per 32 bytes, so a 3200-byte buffer takes 100 ms; an
        // interrupted read returns 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        chat.findViewById(R.id.voice_input_text).performClick();
        View hold = chat.findViewById(R.id.message_input_voice);
        // The button is pressed with ACTION_DOWN and held for 1.5 s of wall time before ACTION_UP,
        // so a recording of that length can be taken.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        long release = System.currentTimeMillis() + 1500;
        AppDriver.until(() -> System.currentTimeMillis() > release);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        AppDriver.until(() -> server.sockets().messages().size() == 1 && stored().get(0).getStatus() == 1);
        PetSocketServer.Message voice = server.sockets().messages().get(0);
        assertEquals(HELPER, voice.to);
        assertEquals(3, voice.type);
        // An MP3 frame begins with a 0xFF sync byte, so the first byte of the uploaded attachment
        // checks the encoding.
        assertEquals(0xFF, new java.net.URL(voice.attachment).openStream().read());
    }

    /**
     * The camera's clip is in the MediaStore (MediaTest's provider, whose table is the address the camera
     * answers with) and gives no thumbnail, as a device may not; its bubble binds without one.
     */
    @Test
    public void cameraVideoWithoutThumbnailIsSentAndShown() throws Exception {
        Activity chat = openHelperChat(startLoggedIn("13800000020"));
        File clip = new File(chat.getCacheDir(), "clip.mp4");
        // Eight bytes: a box size of 8 followed by the 'ftyp' tag; duration 3000 ms and 320 by 240
        // come only from the shadow metadata below.
        java.nio.file.Files.write(clip.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // The provider answers the "media" authority, so the insert of the clip's _data path lands
        // in its table.
        Robolectric.setupContentProvider(dravidor.client.android.hardware.ui.media.MediaTest.MediaProvider.class, "media");
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_data", clip.getPath());
        chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Without a resolve entry, ACTION_VIDEO_CAPTURE would have no activity to resolve to.
        Shadows.shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        chat.findViewById(R.id.add_btn).performClick();
        chat.findViewById(R.id.camera).performClick();
        AppDriver.idle(100);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Clicks the option whose text equals pet_text_1401 in the newest dialog's touchable
        // views.
        for (View button : sheet.getTouchables()) {
            if (button instanceof android.widget.TextView && chat.getString(R.string.pet_text_1401).equals(((android.widget.TextView) button).getText().toString())) {
                button.performClick();
            }
        }
        AppDriver.idle(100);
        // The app must have asked for video capture for a result; a result of RESULT_OK is then
        // delivered, carrying the table's URI as data.
        ShadowActivity.IntentForResult shot = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shot.intent.getAction());
        Shadows.shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        AppDriver.until(() -> server.sockets().messages().size() == 1 && stored().get(0).getStatus() == 1);
        // 12 is the type this video message carries on the socket.
        assertEquals(12, server.sockets().messages().get(0).type);
        AppDriver.until(() -> shown(chat.getWindow().getDecorView(), R.id.fileSize) != null);
    }

    /**
     * Depth-first search that returns the first view with the id that is itself VISIBLE, or null.
     * Ancestors' visibility is not checked, and a hidden match does not stop the search into its
     * children.
     */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pushedMessageRaisesUnreadCountAndShowsInChat() {
        MainActivity main = (MainActivity) startLoggedIn("13800000013");
        server.sockets().say(HELPER, uid, 1, new JsonPrimitive("how is your pet?"));
        // The count and the server-side acked flag are both awaited, so the push was both counted
        // and acknowledged before the chat opens.
        AppDriver.until(() -> main.getUnReadMessageCount() == 1 && server.sockets().messages().get(0).acked);
        Activity chat = openHelperChat(main);
        AppDriver.until(() -> AppDriver.visibleTexts(chat).contains("how is your pet?"));
    }

    @Test
    public void openingOneChatLeavesTheOtherChatsUnread() {
        MainActivity main = (MainActivity) startLoggedIn("13800000019");
        server.sockets().say(HELPER, uid, 1, new JsonPrimitive("how is your pet?"));
        server.sockets().say(HELPER + 1, uid, 1, new JsonPrimitive("a friend says hi"));
        // Two senders give an unread count of 2; opening one chat must clear only HELPER's count,
        // leaving 1 in total.
        AppDriver.until(() -> main.getUnReadMessageCount() == 2);
        openHelperChat(main);
        MessageDBStore messages = AccountManager.getInstance().getLoginAccount().getDBStoreManager().getMessageDBStore();
        AppDriver.until(() -> messages.getUnReadedCountWithTarget(HELPER, 1) == 0);
        assertEquals(1, messages.getAllUnReadedCount());
    }

    @Test
    public void refusedMessageIsResentFromItsBubble() {
        Activity chat = openHelperChat(startLoggedIn("13800000014"));
        // Sends are refused with code 5001 until the call with 0 turns refusal off, which happens
        // before the retry is tapped.
        server.sockets().refuseSends(5001);
        type(chat, "are you there?");
        // The retry view is awaited too, because the -1 status can be stored before the bubble
        // rebinds.
        AppDriver.until(() -> stored().size() == 1 && stored().get(0).getStatus() == -1 && shown(chat.getWindow().getDecorView(), R.id.retry) != null);
        server.sockets().refuseSends(0);
        shown(chat.getWindow().getDecorView(), R.id.retry).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Exactly one stored row after the resend shows that the retry reuses the refused row
        // rather than adding one.
        AppDriver.until(() -> server.sockets().messages().size() == 1 && stored().size() == 1 && stored().get(0).getStatus() == 1);
    }

    @Test
    public void messageLostWithTheConnectionIsResentAfterSocketRelogin() {
        Activity chat = openHelperChat(startLoggedIn("13800000015"));
        // The server drops the next send, and the test passes only once the same message reaches
        // the server with status 1.
        server.sockets().loseNextSend();
        type(chat, "lost on the way");
        AppDriver.until(() -> server.sockets().messages().size() == 1 && stored().get(0).getStatus() == 1);
    }

    @Test
    public void adminKickLogsTheUserOut() {
        Activity main = startLoggedIn("13800000016");
        JsonObject kick = new JsonObject();
        kick.addProperty("content", "signed out by the service");
        // Push type 81017 with a content text; the outcome checked is a toast with that text, a
        // visitor account and a started StartActivity.
        server.sockets().push(uid, 81017, kick);
        AppDriver.until(() -> "signed out by the service".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
        assertEquals(StartActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushedIndexAdIsCached() {
        startLoggedIn("13800000017");
        JsonObject ad = new JsonObject();
        ad.addProperty("placeType", AdBean.ADS_TYPE_INDEX);
        ad.addProperty("imageUrl", server.base() + "/ad.png");
        JsonArray ads = new JsonArray();
        ads.add(ad);
        JsonObject body = new JsonObject();
        body.add("ads", ads);
        // Push type 81012 carries an ads array holding one index ad whose image is served by this
        // server.
        server.sockets().push(uid, 81012, body);
        AppDriver.until(() -> {
            // Polls the login account's memory cache for key "Adverts" and page 1 until it holds
            // the one ad.
            CacheResult<AdListBean> cached = AccountManager.getInstance().getLoginAccount().getHttpCacheStoreManager().getMemoryCache(AdListBean.class, "Adverts", 1);
            return cached != null && cached.result != null && cached.result.ads.size() == 1;
        });
    }

    /**
     * FileDownloader runs its download service in another process; here that service's binder is
     * registered for its bind intent, as the app's own services are. The bubble is tapped once the
     * download that its arrival started has ended (a tap during it starts a second one that races it).
     */
    @Test
    public void tappedVoiceMessageIsDownloadedAndPlayed() {
        Application app = RuntimeEnvironment.getApplication();
        Intent download = new Intent(app, com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService.class);
        // The binder of a service built here is returned for the download service's bind intent,
        // so the app's bind succeeds in-process.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(download, download.getComponent(),
                Robolectric.setupService(com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService.class).onBind(download));
        Activity chat = openHelperChat(startLoggedIn("13800000018"));
        // Nine bytes starting with the AMR magic header; putFile returns the URL the voice message
        // carries.
        String url = server.putFile("voice/1.amr", new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        // The player is expected to open the proxy's cache file for the URL, so the media info is
        // keyed on that file's URI.
        File cached = BaseApplication.app.getVideoCacheProxy().getCacheFile(url);
        DataSource voice = DataSource.toDataSource(android.net.Uri.fromFile(cached).toString());
        // Duration 600000 ms (ten minutes) and no preparation delay, long enough that the player
        // stays STARTED while polled.
        ShadowMediaPlayer.addMediaInfo(voice, new ShadowMediaPlayer.MediaInfo(600000, 0));
        // A copy-on-write list lets the predicate stream the players while the create listener
        // adds to it.
        List<ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        JsonObject content = new JsonObject();
        content.addProperty("time", "3");
        server.sockets().say(HELPER, uid, 3, content, url);
        AppDriver.until(() -> shown(chat.getWindow().getDecorView(), R.id.voice_layout) != null && cached.exists());
        shown(chat.getWindow().getDecorView(), R.id.voice_layout).performClick();
        AppDriver.until(() -> players.stream().anyMatch(p -> voice.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED));
        // 9 is the length of the bytes put on the server, so the cached file is the whole
        // download.
        assertEquals(9, cached.length());
    }
}
