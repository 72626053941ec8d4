/*
 * Engine-neutral player contract. Control calls go in one direction, and results such as
 * readiness, completion, size and errors come back through the nested listener interfaces, one
 * listener of each kind.
 */
package callara.client.android.video.player.wrapper;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * The media player operations and events AbsPlayer drives, whatever engine plays.
 */
public interface IMediaPlayer {

    void setAudioStreamType(int streamType);

    void setLooping(boolean looping);

    void setSurface(Surface surface);

    void setDisplay(SurfaceHolder holder);

    void setScreenOnWhilePlaying(boolean screenOn);

    /**
     * Returns at once; the player is ready only when OnPreparedListener fires.
     */
    void prepareAsync();

    void start();

    void stop();

    void pause();

    void reset();

    void release();

    /**
     * Milliseconds, like getCurrentPosition and getDuration; OnSeekCompleteListener reports when
     * the seek lands.
     */
    void seekTo(long msec);

    void setVolume(float leftVolume, float rightVolume);

    long getCurrentPosition();

    long getDuration();

    int getVideoWidth();

    int getVideoHeight();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    /**
     * In MediaPlayerWrapper, percent is passed through from MediaPlayer unchanged.
     */
    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    /**
     * Returning true marks the error as handled; MediaPlayerWrapper hands this result back to
     * MediaPlayer.
     */
    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    /**
     * Same convention as onError: true means the event was handled.
     */
    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
