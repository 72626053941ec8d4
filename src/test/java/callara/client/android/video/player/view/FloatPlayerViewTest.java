/*
 * Robolectric tests that play a video through MediaPlayerImpl inside a FloatPlayerView and record
 * what the player reports. ShadowMediaPlayer is told per path how to behave: a media length and a
 * preparation delay for a file that plays, or an exception for a missing one. The play helper
 * wires the player, the listener and the view, then fires the texture listener by hand. Each test
 * then advances the main looper and checks the ordered callback names in calls and the values the
 * close callback received in closes.
 */
package callara.client.android.video.player.view;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import callara.client.android.video.player.AbsPlayer;
import callara.client.android.video.player.MediaPlayerImpl;
import callara.client.android.video.player.YCPlayListener;
import callara.client.android.video.player.model.VideoModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The README-video.md example: a local file played in a FloatPlayerView through MediaPlayerImpl. */
@RunWith(RobolectricTestRunner.class)
public class FloatPlayerViewTest {
    /**
     * Callback names in arrival order; error entries have their detail appended.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Every value the view passes to the close callback; both tests expect exactly one false.
     */
    private final List<Boolean> closes = new ArrayList<>();

    @Test
    public void localFilePreparesStartsAndCompletes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = activity.getFilesDir() + "/walk.mp4";
        // MediaInfo(3000, 200) gives 3000 ms of media and a 200 ms preparation delay, so
        // preparation finishes within the 300 ms idled below and playback completes within the
        // following 3000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 200));

        play(activity, path);
        // Before the looper runs, only the immediate start of preparation has been reported; the
        // delayed preparation has not fired yet.
        assertEquals(Arrays.asList("startPrepare"), calls);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // 300 ms passes the 200 ms delay, and playback starts after preparation without any
        // further call from the test.
        assertEquals(Arrays.asList("startPrepare", "prepared", "started"), calls);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // Another 3000 ms covers the whole media length, so completion is reported.
        assertEquals(Arrays.asList("startPrepare", "prepared", "started", "completed"), calls);
        assertEquals(Arrays.asList(false), closes);
    }

    @Test
    public void missingFileReachesListenerAsPrepareError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = activity.getFilesDir() + "/gone.mp4";
        // The exception is thrown when this path is set as the data source, and the assertion
        // below shows it reaching onPrepareError with its type intact.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new FileNotFoundException(path));

        play(activity, path);
        // No looper idling is needed, because the error arrives in the same call as startPrepare.
        assertEquals(Arrays.asList("startPrepare", "prepareError FileNotFoundException"), calls);
        assertEquals(Arrays.asList(false), closes);
    }

    /** As in the example: the view starts the player once its texture is there (here handed over by the test). */
    private void play(Activity activity, String path) {
        MediaPlayerImpl player = new MediaPlayerImpl(activity);
        player.setVideoModel(new VideoModel(path));
        player.addYCPlayCallback(new Recorder());
        FloatPlayerView view = new FloatPlayerView(activity);
        activity.setContentView(view);
        // The lambda is the close callback, and it records the playing flag it is given.
        view.setup(activity, player, isPlaying -> closes.add(isPlaying));
        // Expects the TextureView to be the surface container's first child.
        TextureView texture = (TextureView) view.getSurfaceContainer().getChildAt(0);
        // Signalling the texture as available is what starts the player, which is why startPrepare
        // is already recorded when play returns.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    }

    /**
     * Records the playback events that the tests check; buffering, size, seek and info callbacks
     * are ignored.
     */
    private class Recorder implements YCPlayListener {
        @Override public void onVideoModelError(AbsPlayer p) { calls.add("modelError"); }
        @Override public void onStartPrepare(AbsPlayer p) { calls.add("startPrepare"); }
        @Override public void onPrepared(AbsPlayer p) { calls.add("prepared"); }
        @Override public void onPrepareError(AbsPlayer p, Exception e) { calls.add("prepareError " + e.getClass().getSimpleName()); }
        @Override public void onPlayError(AbsPlayer p, int what, int extra) { calls.add("playError " + what); }
        @Override public void onBufferingUpdate(AbsPlayer p, int percent) { }
        @Override public void onVideoSizeChanged(AbsPlayer p, int width, int height) { }
        @Override public void onStartPlaying(AbsPlayer p) { calls.add("started"); }
        @Override public void onPausePlaying(AbsPlayer p) { calls.add("paused"); }
        @Override public void onStopPlaying(AbsPlayer p) { calls.add("stopped"); }
        @Override public void onCompletion(AbsPlayer p) { calls.add("completed"); }
        @Override public void onStartSeek(AbsPlayer p) { }
        @Override public void onSeekComplete(AbsPlayer p) { }
        @Override public void onInfo(int what, int percent) { }
    }
}
