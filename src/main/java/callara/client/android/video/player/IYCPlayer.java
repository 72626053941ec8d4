/*
 * Contract for a playback controller: listener registration, start, pause, seek and stop of one
 * video model, state queries, and system volume and window brightness.
 */
package callara.client.android.video.player;

import android.view.Surface;

import callara.client.android.video.player.model.VideoModel;

public interface IYCPlayer {

    void addYCPlayCallback(YCPlayListener callback);
    void removeYCPlayCallback(YCPlayListener callback);
    void clearYCPlayCallback();

    /**
     * AbsPlayer skips setting the surface when it is null.
     */
    void start(Surface surface);
    void stopAndRelease();
    void pause();
    void seekTo(long msec);
    void setVideoModel(VideoModel videoModel);

    boolean isPlaying();
    boolean isPausing();
    boolean isPreparing();
    boolean isPrepared();
    int getVideoWidth();
    int getVideoHeight();

    long getCurrentPosition();
    long getDuration();
    VideoModel getVideoModel();
    String getPath();

    void setVolume(int volume);
    int getMaxVolume();
    int getCurrentVolume();
    void setMute(boolean mute);

    void setBrightness(float brightness);
    float getMaxBrightness();
    float getCurrentBrightness();
}
