/*
 * Stand-in for the ijkplayer engine (tv.danmaku.ijk.media), which Maven Central does not
 * serve. It plays through android.media.MediaPlayer like MediaPlayerWrapper; ijkplayer options
 * set with setOption are ignored.
 */
package callara.client.android.video.player.wrapper;

/**
 * Declares no members, so construction, listeners and playback behave exactly as in
 * MediaPlayerWrapper.
 */
public class IjkMediaPlayerWrapper extends MediaPlayerWrapper {
}
