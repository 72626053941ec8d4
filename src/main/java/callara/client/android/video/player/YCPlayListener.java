/*
 * Events a player reports to its registered listeners; every method except onInfo receives the
 * player itself as its first argument.
 */
package callara.client.android.video.player;

public interface YCPlayListener {
    void onVideoModelError(AbsPlayer ycPlayer);
    void onStartPrepare(AbsPlayer ycPlayer);
    void onPrepared(AbsPlayer ycPlayer);
    /**
     * Carries the exception from player setup or from starting playback.
     */
    void onPrepareError(AbsPlayer ycPlayer, Exception error);
    void onPlayError(AbsPlayer ycPlayer, int what, int extra);
    void onBufferingUpdate(AbsPlayer ycPlayer, int percent);
    void onVideoSizeChanged(AbsPlayer ycPlayer, int width, int height);
    void onStartPlaying(AbsPlayer ycPlayer);
    void onPausePlaying(AbsPlayer ycPlayer);
    void onStopPlaying(AbsPlayer ycPlayer);
    void onCompletion(AbsPlayer ycPlayer);
    void onStartSeek(AbsPlayer ycPlayer);
    void onSeekComplete(AbsPlayer ycPlayer);
    void onInfo(int what, int percent);
}
