/*
 * Keeps one MediaPlayer at a time under the object's monitor. startPlaying releases any current
 * player. The prepared, completion and error callbacks act only while their own player is still
 * current, so a late callback from a replaced player is dropped. After preparation, playback
 * starts and a main-looper ticker reports progress every 200 ms until release removes it.
 * stopPlaying returns the position reached, which a later startPlaying can pass back as seekMs.
 */
package callara.client.android.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one voice clip at a time with MediaPlayer, on the loudspeaker or the earpiece. The tag of
 * the clip is kept while it prepares and plays so a list can mark the playing row. Listener calls
 * come on the main thread, except onStopPlay from a stopPlaying made on another thread.
 */
public class AudioPlayer {
    private static final long TICK_MS = 200;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null when idle; the callbacks compare their own player with it to tell whether they are
     * stale.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Set only on the earpiece route, so release knows whether to restore the audio mode.
     */
    private AudioManager mAudioManager;
    private Object mPlayingTag;
    private OnAudioPlayerListener mOnAudioPlayerListener;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // Same lock as stopPlaying, so the player cannot be released between the null check
            // and the reads below.
            synchronized (AudioPlayer.this) {
                if (mMediaPlayer == null || mPlayingTag == null) {
                    return;
                }
                long position = mMediaPlayer.getCurrentPosition();
                long duration = mMediaPlayer.getDuration();
                OnAudioPlayerListener listener = mOnAudioPlayerListener;
                if (listener != null) {
                    listener.onTimerChange(position);
                    // 1500 ms of a 6000 ms clip gives 25 percent. A duration of zero or below, as
                    // when it is unknown, reports 0 rather than dividing by it.
                    listener.onProgress(duration, position, duration > 0 ? (int) (position * 100 / duration) : 0);
                }
                // The chain ends when release removes the pending tick or the check above returns.
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * Stops any clip first, then prepares the uri; playback starts at seekMs once prepared. A uri
     * that cannot be opened ends with onStopPlay.
     */
    public synchronized void startPlaying(Context context, Uri uri, Object tag, boolean speakerOn, int seekMs) {
        stopPlaying();
        if (!speakerOn) {
            mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Earpiece route: communication mode with the speakerphone off, paired with the
            // voice-call stream; the speaker route leaves the mode alone.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(false);
        }
        final MediaPlayer player = new MediaPlayer();
        // Set before preparing so the callbacks, which compare against it, treat this player as
        // current.
        mMediaPlayer = player;
        mPlayingTag = tag;
        try {
            player.setAudioStreamType(speakerOn ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
            player.setDataSource(context.getApplicationContext(), uri);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    onPlayerPrepared(player, seekMs);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onPlayerCompleted(player);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    synchronized (AudioPlayer.this) {
                        if (mMediaPlayer == player) {
                            stopPlaying();
                        }
                    }
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures of setDataSource and the setters; the half-set player is released
            // here.
            stopPlaying();
        }
    }

    private synchronized void onPlayerPrepared(MediaPlayer player, int seekMs) {
        if (mMediaPlayer != player) {
            return;
        }
        if (mOnAudioPlayerListener != null) {
            mOnAudioPlayerListener.onPrepare();
        }
        // seekMs counts only inside the clip: 5000 for a 3000 ms clip starts from the beginning.
        if (seekMs > 0 && seekMs < player.getDuration()) {
            player.seekTo(seekMs);
        }
        player.start();
        if (mOnAudioPlayerListener != null) {
            mOnAudioPlayerListener.onStartPlay();
        }
        mHandler.post(mTicker);
    }

    /**
     * release runs before onPlayComplete, so the listener sees no playing tag; no onStopPlay
     * follows a finished clip.
     */
    private synchronized void onPlayerCompleted(MediaPlayer player) {
        if (mMediaPlayer != player) {
            return;
        }
        release();
        if (mOnAudioPlayerListener != null) {
            mOnAudioPlayerListener.onPlayComplete();
        }
    }

    /**
     * Returns the position reached in ms (0 when nothing was playing) so playback can be resumed
     * from there; onStopPlay is only called when a clip was loaded.
     */
    public synchronized int stopPlaying() {
        if (mMediaPlayer == null) {
            return 0;
        }
        int position = 0;
        try {
            // On a player still preparing, getCurrentPosition or stop throws and the position
            // stays 0.
            position = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.stop();
        } catch (IllegalStateException e) {
            // not prepared yet: nothing played
        }
        release();
        if (mOnAudioPlayerListener != null) {
            mOnAudioPlayerListener.onStopPlay();
        }
        return position;
    }

    /**
     * Callers hold the lock and have checked that mMediaPlayer is not null. Removing the ticker
     * first keeps a queued tick from touching a released player.
     */
    private void release() {
        mHandler.removeCallbacks(mTicker);
        mMediaPlayer.release();
        mMediaPlayer = null;
        mPlayingTag = null;
        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager = null;
        }
    }

    public synchronized Object getPlayingTag() {
        return mPlayingTag;
    }

    public OnAudioPlayerListener getOnAudioPlayerListener() {
        return mOnAudioPlayerListener;
    }

    public void setOnAudioPlayerListener(OnAudioPlayerListener listener) {
        mOnAudioPlayerListener = listener;
    }

    public interface OnAudioPlayerListener {

        void onTimerChange(long timeInMile);

        /**
         * total and progress in ms, percent from 0 to 100.
         */
        void onProgress(long total, long progress, int percent);

        void onPrepare();

        void onStartPlay();

        void onStopPlay();

        void onPlayComplete();
    }
}
