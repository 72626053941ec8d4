/*
 * Drives one underlying media player through a small state machine. start builds and configures a
 * new player through the three abstract hooks, prepares it asynchronously, and begins playback
 * when the prepared callback fires. pause, seek and stop then act according to the current status.
 * A current status and a target status are kept side by side, so a pause asked for during
 * preparation is applied once preparation ends. Every player event and state change goes out to
 * the registered listeners through the callOn helpers, while volume and audio focus use the system
 * music stream and brightness uses the activity window.
 */
package callara.client.android.video.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import callara.client.android.video.player.model.VideoModel;
import callara.client.android.video.player.wrapper.IMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the concrete wrapper type that subclasses create and configure; the base class itself
 * stores players only as IMediaPlayer.
 */
public abstract class AbsPlayer<T extends IMediaPlayer> implements IYCPlayer {

    /**
     * One set of states serves both mCurrentStatus and mTargetStatus; Normal is the idle value
     * that stopAndReleaseMediaPlayer restores.
     */
    enum Status {
        Normal,         //正常状态
        Preparing,      //准备状态
        Playing,        //播放状态
        Pause,          //暂停状态
    }

    private int mCurrentVideoWidth = 0;       //当前视频的宽度
    private int mCurrentVideoHeight = 0;      //当前视频的高度
    private IMediaPlayer mMediaPlayer;              //实际的视频播放器对象
    /**
     * Lets a release that happens during preparation still reach the new player, because
     * stopAndReleaseMediaPlayer moves it into mMediaPlayer before tearing down.
     */
    private IMediaPlayer mPreparingMediaPlayer;     //正在准备的播放器对象
    private Status mCurrentStatus = Status.Normal;  //播放器状态
    /**
     * Read when preparation ends: Playing starts playback and Pause pauses; any other value leaves
     * the prepared player idle.
     */
    private Status mTargetStatus = Status.Normal;   //目标状态（播放器准备之后的状态）
    /**
     * Created lazily by the first add and set back to null by clearYCPlayCallback; the callOn
     * helpers treat null as no listeners.
     */
    private List<YCPlayListener> mYCPlayListeners;  //回调监听
    private AudioManager mAudioManager;         //音量管理类
    private Window mWindow;                     //屏幕亮度管理类
    private VideoModel mVideoModel;             //视频数据模型

    /**
     * Only the window and the application-level AudioManager are kept, and no media player exists
     * until start is called.
     */
    public AbsPlayer(Activity activity) {
        mWindow = activity.getWindow();
        mAudioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Null and already registered callbacks (matched by contains) are ignored, so each listener
     * hears each event once.
     */
    public void addYCPlayCallback(YCPlayListener callback) {
        if (callback != null) {
            if (mYCPlayListeners == null) {
                mYCPlayListeners = new ArrayList<YCPlayListener>();
            }
            if (!mYCPlayListeners.contains(callback)) {
                mYCPlayListeners.add(callback);
            }
        }
    }

    /**
     * Passing null or a listener that was never added does nothing.
     */
    public void removeYCPlayCallback(YCPlayListener callback) {
        if (callback != null) {
            if (mYCPlayListeners != null && mYCPlayListeners.contains(callback)) {
                mYCPlayListeners.remove(callback);
            }
        }
    }

    /**
     * Drops the whole list; a later add creates a new one.
     */
    public void clearYCPlayCallback() {
        if (mYCPlayListeners != null) {
            mYCPlayListeners.clear();
            mYCPlayListeners = null;
        }
    }

    @Override
    public void start(Surface surface) {
        // A repeated start while preparing or playing is ignored, so it cannot create a second
        // player.
        if (mCurrentStatus == Status.Playing || mCurrentStatus == Status.Preparing) {
            return;
        }

        // setVideoModel stores null for a model with an empty path, so such models also end here;
        // any held player is released before listeners get onVideoModelError.
        if (mVideoModel == null) {
            stopAndReleaseMediaPlayer();
            callOnVideoModelError();
            return;
        }

        try {
            // Resume path: the paused player is already prepared, so listeners get onStartPrepare
            // and onPrepared back to back and playback restarts on the same player. The surface is
            // replaced only when a non-null one is given.
            if (mCurrentStatus == Status.Pause) {
                mTargetStatus = Status.Playing;
                if (surface != null) {
                    mMediaPlayer.setSurface(surface);
                }
                callOnStartPrepare();
                callOnPrepared();
                playMedia();
                return;
            }
            // Status stays Normal while the new player is configured, so a setup failure caught
            // below still finds status Normal.
            mCurrentStatus = Status.Normal;
            mTargetStatus = Status.Preparing;
            callOnStartPrepare();
            T mediaPlayer = newMediaPlayerInstance();
            mPreparingMediaPlayer = mediaPlayer;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(mVideoModel.isLooping());
            // setDataSource and setOption are the subclass hooks; an exception from either goes to
            // the catch block, which releases the player and reports onPrepareError.
            setDataSource(mediaPlayer, mVideoModel);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            setOption(mediaPlayer, mVideoModel);
            // setMute only acts on mMediaPlayer, which is not yet the new player, so playMedia
            // applies the mute flag again once the player is current.
            setMute(mVideoModel.isNeedMute());
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
                    // The size is read back from the player rather than from the callback
                    // arguments, and it stays cached until a release zeroes it.
                    mCurrentVideoWidth = mp.getVideoWidth();
                    mCurrentVideoHeight = mp.getVideoHeight();
                    callOnVideoSizeChanged(mCurrentVideoWidth, mCurrentVideoHeight);
                }
            });
            // Until onPrepared the new player is held by the local variable and mPreparingMediaPlayer.
            mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    // The prepared player becomes the current one; with any target other than
                    // Playing or Pause it stays idle and the status remains Preparing.
                    mMediaPlayer = iMediaPlayer;
                    mPreparingMediaPlayer = null;
                    // Example: start sets the target to Playing, and a pause() during preparation
                    // changes it to Pause, so here onPrepared is followed by pauseMedia and
                    // onPausePlaying instead of onStartPlaying.
                    if (mTargetStatus == Status.Playing) {
                        callOnPrepared();
                        playMedia();
                    } else if (mTargetStatus== Status.Pause) {
                        callOnPrepared();
                        pauseMedia();
                    }
                    return;
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                    callOnBufferingUpdate(percent);
                }
            });
            mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(IMediaPlayer mp) {
                    callOnSeekComplete();
                }
            });
            mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    // The player is released before listeners are told, so during onCompletion the
                    // status is Normal and position and duration read 0.
                    stopAndReleaseMediaPlayer();
                    callOnCompletion();
                }
            });
            mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // The player is released first; listeners then receive the player's what and
                    // extra codes unchanged.
                    stopAndReleaseMediaPlayer();
                    callOnPlayError(what, extra);
                    return false;
                }
            });
            // Status becomes Preparing only after all configuration has succeeded, and the target
            // of Playing makes onPrepared start playback unless pause() changes it first.
            mCurrentStatus = Status.Preparing;
            mTargetStatus = Status.Playing;
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup exception releases whatever was created, reached through
            // mPreparingMediaPlayer, and is reported as onPrepareError.
            e.printStackTrace();
            stopAndReleaseMediaPlayer();
            callOnPrepareError(e);
        }
    }

    /**
     * Used by both the resume path and onPrepared, and it relies on mMediaPlayer holding the
     * prepared player. On success the status becomes Playing and the target resets to Normal; if
     * start throws, the player is released and a prepare error is reported.
     */
    private void playMedia() {
        setMute(mVideoModel.isNeedMute());
        try {
            mMediaPlayer.start();
            mCurrentStatus = Status.Playing;
            mTargetStatus = Status.Normal;
            callOnStartPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            stopAndReleaseMediaPlayer();
            callOnPrepareError(e);
        }
    }

    @Override
    public void stopAndRelease() {
        // Only an active player is released and reported through onStopPlaying; in Normal status
        // the call does nothing and no listener is told.
        if (mCurrentStatus == Status.Playing || mCurrentStatus == Status.Preparing || mCurrentStatus == Status.Pause) {
            stopAndReleaseMediaPlayer();
            callOnStopPlaying();
        }
    }

    /**
     * Releases whichever player exists, first moving one that is still preparing into
     * mMediaPlayer. Listeners are detached before stop so no callback fires during teardown, and
     * each step has its own try so one failure does not skip the later steps.
     */
    private void stopAndReleaseMediaPlayer() {
        if (mPreparingMediaPlayer != null) {
            mMediaPlayer = mPreparingMediaPlayer;
            mPreparingMediaPlayer = null;
        }
        try {
            mMediaPlayer.setDisplay(null);
            mMediaPlayer.setOnBufferingUpdateListener(null);
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setOnInfoListener(null);
            mMediaPlayer.setOnSeekCompleteListener(null);
            mMediaPlayer.setOnVideoSizeChangedListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mMediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mMediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mMediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMediaPlayer = null;

        try {
            // Focus is given up with the same listener object that setMute used to request it.
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Zero size and a status pair of Normal/Normal are what allow a later start to build a new
        // player.
        mCurrentVideoWidth = 0;
        mCurrentVideoHeight = 0;
        mCurrentStatus = Status.Normal;
        mTargetStatus = Status.Normal;
    }

    @Override
    public void pause() {
        // During preparation the pause is deferred through the target status; in Normal or Pause
        // the call does nothing.
        if (mCurrentStatus == Status.Preparing) {
            mTargetStatus = Status.Pause;
        } else if (mCurrentStatus == Status.Playing) {
            pauseMedia();
        }
    }

    /**
     * Called by pause() and by onPrepared for a deferred pause. Pause errors are only logged, so
     * the status still becomes Pause and onPausePlaying still fires.
     */
    private void pauseMedia() {
        try {
            mMediaPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCurrentStatus = Status.Pause;
        mTargetStatus = Status.Normal;
        callOnPausePlaying();
    }

    @Override
    public void seekTo(long msec) {
        // Seeking needs a prepared player; onStartSeek fires before the request and onSeekComplete
        // arrives later from the player's listener.
        if (mCurrentStatus == Status.Playing || mCurrentStatus == Status.Pause) {
            callOnStartSeek();
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(msec);
            }
        }
    }

    @Override
    public void setVideoModel(VideoModel videoModel) {
        // A model with an empty path is stored as null, which makes the next start report
        // onVideoModelError.
        if (videoModel != null && !TextUtils.isEmpty(videoModel.getPath())) {
            mVideoModel = videoModel;
        } else {
            mVideoModel = null;
        }
    }

    @Override
    public boolean isPlaying() {
        // True while playing, and also while the target is Preparing, the value start holds during
        // player setup before prepareAsync.
        return mCurrentStatus == Status.Playing || mTargetStatus == Status.Preparing;
    }

    @Override
    public boolean isPausing() {
        // Also true when a pause was asked for during preparation and has not yet been applied.
        return mCurrentStatus == Status.Pause || mTargetStatus == Status.Pause;
    }

    @Override
    public boolean isPreparing() {
        return mCurrentStatus == Status.Preparing;
    }

    @Override
    public boolean isPrepared() {
        // Counts only a current player that has been started or paused; a player prepared with a
        // Normal target is not counted.
        return mCurrentStatus == Status.Playing || mCurrentStatus == Status.Pause;
    }

    @Override
    public int getVideoWidth() {
        return mCurrentVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mCurrentVideoHeight;
    }

    @Override
    public String getPath() {
        return mVideoModel.getPath();
    }

    @Override
    public void setVolume(int volume) {
        // Sets the system music stream level, between 0 and getMaxVolume(), with no flags and so
        // no volume UI; setMute instead scales only this player's output.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @Override
    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void setMute(boolean mute) {
        if (mMediaPlayer != null) {
            // Player volume is either 0 or 1 on both channels, which leaves the system stream
            // level unchanged.
            mMediaPlayer.setVolume(mute?0:1, mute?0:1);

            // Audio focus follows the model's mute flag, not the mute argument: a model that needs
            // no mute requests transient focus, and any other case abandons it.
            if (mVideoModel != null && !mVideoModel.isNeedMute()) {
                mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            } else {
                mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            }
        }
    }

    @Override
    public void setBrightness(float brightness) {
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // Brightness uses the screenBrightness scale of 0 to 1, where a negative value means the
        // system default, and only this window is affected.
        lp.screenBrightness = brightness;
        mWindow.setAttributes(lp);
    }

    @Override
    public float getMaxBrightness() {
        // 1 is the top of the screenBrightness range.
        return 1;
    }

    @Override
    public float getCurrentBrightness() {
        // Returns a negative value when no override is set and the window follows system
        // brightness.
        return mWindow.getAttributes().screenBrightness;
    }

    @Override
    public long getCurrentPosition() {
        // Returns 0 whenever no player is current, including while a new one is still preparing.
        return mMediaPlayer != null?mMediaPlayer.getCurrentPosition():0;
    }

    @Override
    public long getDuration() {
        return mMediaPlayer != null?mMediaPlayer.getDuration():0;
    }

    @Override
    public VideoModel getVideoModel() {
        return mVideoModel;
    }

    /**
     * Called once for each fresh start; the base class attaches its listeners to the result.
     */
    protected abstract T newMediaPlayerInstance();

    /**
     * Exceptions thrown here are caught by start, which releases the player and calls
     * onPrepareError.
     */
    protected abstract void setDataSource(T t, VideoModel videoModel) throws Exception;

    protected abstract void setOption(T t, VideoModel videoModel) throws Exception;

    /**
     * Transient or permanent loss of focus pauses through pause(); ducking and regaining focus
     * leave the state unchanged, so playback does not resume by itself.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
            }
        }
    };

    /**
     * Each callOn helper loops over a copy of the listener list, so a callback may add, remove or
     * clear listeners without disturbing the loop.
     */
    private void callOnVideoModelError() {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onVideoModelError(this);
            }
        }
    }

    private void callOnStartPrepare() {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onStartPrepare(this);
            }
        }
    }

    private void callOnPrepared() {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onPrepared(this);
            }
        }
    }

    /**
     * Reports both setup failures in start and a failing start of a prepared player in playMedia.
     */
    private void callOnPrepareError(Exception e) {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onPrepareError(this, e);
            }
        }
    }

    private void callOnBufferingUpdate(int percent) {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onBufferingUpdate(this, percent);
            }
        }
    }

    private void callOnVideoSizeChanged(int width, int height) {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onVideoSizeChanged(this, width, height);
            }
        }
    }

    private void callOnStartPlaying() {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onStartPlaying(this);
            }
        }
    }

    private void callOnPausePlaying() {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onPausePlaying(this);
            }
        }
    }

    private void callOnStopPlaying() {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onStopPlaying(this);
            }
        }
    }

    /**
     * what and extra come straight from the player's error callback.
     */
    private void callOnPlayError(int what, int extra) {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onPlayError(this, what, extra);
            }
        }
    }

    private void callOnCompletion() {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onCompletion(this);
            }
        }
    }

    private void callOnStartSeek() {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onStartSeek(this);
            }
        }
    }

    /**
     * Fired from the player's seek-complete listener, which stopAndReleaseMediaPlayer detaches, so
     * no seek completion is reported after a release.
     */
    private void callOnSeekComplete() {
        if (mYCPlayListeners != null) {
            List<YCPlayListener> playListenerList = new ArrayList<YCPlayListener>(mYCPlayListeners);
            for (YCPlayListener playListener : playListenerList) {
                playListener.onSeekComplete(this);
            }
        }
    }
}
