/*
 * Adapts a single android.media.MediaPlayer to IMediaPlayer, forwarding control calls one to one.
 * One Relay, registered for all seven events at construction, turns MediaPlayer callbacks into
 * calls on whichever listeners the fields hold at that moment. Callers follow MediaPlayer's state
 * order: setDataSource, then a surface or display, then prepareAsync, then wait for onPrepared
 * before start. Most calls made out of that order fail inside MediaPlayer.
 */
package callara.client.android.video.player.wrapper;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * IMediaPlayer over android.media.MediaPlayer.
 */
public class MediaPlayerWrapper implements IMediaPlayer {
    /**
     * Created on the constructing thread together with the wrapper; MediaPlayer delivers its
     * callbacks on that thread's looper, or on the main looper if the thread has none.
     */
    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Each listener field is null until set and may be replaced or cleared at any time; a null
     * field simply drops that event.
     */
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public MediaPlayerWrapper() {
        // Because the Relay is registered once here, the setters below only swap fields and never
        // touch MediaPlayer.
        Relay relay = new Relay();
        mMediaPlayer.setOnPreparedListener(relay);
        mMediaPlayer.setOnCompletionListener(relay);
        mMediaPlayer.setOnBufferingUpdateListener(relay);
        mMediaPlayer.setOnSeekCompleteListener(relay);
        mMediaPlayer.setOnVideoSizeChangedListener(relay);
        mMediaPlayer.setOnErrorListener(relay);
        mMediaPlayer.setOnInfoListener(relay);
    }

    /**
     * MediaPlayer only takes request headers together with a Context, which this player has not
     * got, so a source that needs headers is refused rather than fetched without them.
     */
    public void setDataSource(String path, Map<String, String> headers) throws IOException {
        // Null and empty maps both count as no headers. The check runs before the player is
        // touched, so a refused source leaves the player's state unchanged.
        if (headers != null && !headers.isEmpty()) {
            throw new IllegalArgumentException("MediaPlayer cannot send request headers without a Context");
        }
        // Valid only in MediaPlayer's idle state, right after construction or reset.
        mMediaPlayer.setDataSource(path);
    }

    /**
     * MediaPlayer has no engine options (they are ijkplayer's); they are ignored.
     */
    public void setOption(int category, String name, int value) {
    }

    /**
     * Both overloads accept and drop all three arguments, so option calls have no effect at any
     * point in the player's life.
     */
    public void setOption(int category, String name, String value) {
    }

    @Override
    public void setAudioStreamType(int streamType) {
        // MediaPlayer only honours the stream type if it is set before preparing.
        mMediaPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    @Override
    public void setSurface(Surface surface) {
        // Either this or setDisplay sets where video frames go; a null Surface leaves audio
        // playing without a picture.
        mMediaPlayer.setSurface(surface);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // MediaPlayer keeps the screen on through the SurfaceHolder given to setDisplay; with only
        // a Surface from setSurface, this has no effect.
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void prepareAsync() {
        // Returns at once; onPrepared arrives through the Relay when the source is ready.
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void stop() {
        mMediaPlayer.stop();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void reset() {
        // Returns the player to idle so setDataSource may be called again; the wrapper's listener
        // fields are kept.
        mMediaPlayer.reset();
    }

    @Override
    public void release() {
        // The MediaPlayer field is final, so after this call the wrapper is spent and a new one is
        // needed.
        mMediaPlayer.release();
    }

    @Override
    public void seekTo(long msec) {
        // Narrowed to int, so values past Integer.MAX_VALUE milliseconds (about 24.8 days) wrap:
        // 3,000,000,000 becomes -1,294,967,296.
        mMediaPlayer.seekTo((int) msec);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        // MediaPlayer's int is widened to long; it is -1 when no duration is known, as for live
        // streams.
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getVideoWidth() {
        // 0 until the size is known; OnVideoSizeChangedListener reports it once determined.
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Passes MediaPlayer events on to the listeners set at that moment, with this wrapper as the
     * player.
     */
    private class Relay implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mOnPreparedListener != null) {
                // Events report the wrapper, not the raw MediaPlayer, so listeners only ever see
                // IMediaPlayer.
                mOnPreparedListener.onPrepared(MediaPlayerWrapper.this);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(MediaPlayerWrapper.this);
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(MediaPlayerWrapper.this, percent);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(MediaPlayerWrapper.this);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(MediaPlayerWrapper.this, width, height);
            }
        }

        /**
         * Unhandled errors go on to onCompletion, as MediaPlayer does.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // A missing error listener yields false, so MediaPlayer then calls onCompletion above,
            // and the completion listener receives the failed playback as an ordinary end.
            return mOnErrorListener != null && mOnErrorListener.onError(MediaPlayerWrapper.this, what, extra);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return mOnInfoListener != null && mOnInfoListener.onInfo(MediaPlayerWrapper.this, what, extra);
        }
    }
}
