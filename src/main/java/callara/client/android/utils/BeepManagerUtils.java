/*
 * Owns at most one MediaPlayer for one raw sound and drives it with a main-thread Handler.
 * playBeepSoundAndVibrate reads the ringer mode, starts the sound through playSound and vibrates.
 * playSound replaces any earlier player and, for a timed loop, posts mStopSound. stopSound cancels
 * that timer, so an old timer cannot stop a newer sound. The player methods share the instance
 * lock.
 */
package callara.client.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * Plays a raw sound resource and vibrates. A sound duration below 0 plays nothing, 0 plays the
 * sound once, and above 0 loops it for that many milliseconds; a vibrate duration above 0 vibrates
 * for that many milliseconds. The sound is left out while the ringer is not in normal mode, the
 * vibration while it is silent.
 */
public class BeepManagerUtils {

    private final Context mContext;
    private final int mRawRes;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mMediaPlayer;

    /**
     * A single shared instance, so removeCallbacks can find and cancel the pending stop.
     */
    private final Runnable mStopSound = new Runnable() {
        @Override
        public void run() {
            stopSound();
        }
    };

    public BeepManagerUtils(Context context, int rawRes) {
        // Holds the application context when there is one, not the caller's context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mRawRes = rawRes;
    }

    public void playBeepSoundAndVibrate(int soundDuration, int vibrateDuration) {
        playBeepSoundAndVibrate(soundDuration, vibrateDuration, true);
    }

    /**
     * Does nothing when enable is false.
     */
    public synchronized void playBeepSoundAndVibrate(int soundDuration, int vibrateDuration, boolean enable) {
        if (!enable) {
            return;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager is treated as normal mode, so both sound and vibration may run.
        int ringerMode = audioManager == null ? AudioManager.RINGER_MODE_NORMAL : audioManager.getRingerMode();
        if (soundDuration >= 0 && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            playSound(soundDuration);
        }
        if (vibrateDuration > 0 && ringerMode != AudioManager.RINGER_MODE_SILENT) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(vibrateDuration);
            }
        }
    }

    private void playSound(int duration) {
        // Stopping first releases the previous player and cancels its timer.
        stopSound();
        mMediaPlayer = MediaPlayer.create(mContext, mRawRes);
        if (mMediaPlayer == null) {
            return;
        }
        // A one-shot sound keeps its player until the next play, stopAll or release.
        mMediaPlayer.setLooping(duration > 0);
        mMediaPlayer.start();
        if (duration > 0) {
            mHandler.postDelayed(mStopSound, duration);
        }
    }

    private synchronized void stopSound() {
        mHandler.removeCallbacks(mStopSound);
        if (mMediaPlayer != null) {
            // stop() can throw when the player is in a state that cannot stop; release still runs
            // afterwards.
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException ignored) {
                // never started
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Stops the sound and the vibration.
     */
    public void stopAll() {
        stopSound();
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public void release() {
        stopAll();
    }
}
