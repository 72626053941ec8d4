/*
 * Small floating player window: setup binds an activity, a player and a close callback, registers
 * a play listener and adds a texture view as the surface. Starting playback scales the video and
 * keeps the screen on. Stop, error, completion and failed preparation all route through the close
 * button's logic. When the player reports a pause, close unbinds everything with setup(null, null,
 * null) and tells the callback whether playback was running.
 */
package callara.client.android.video.player.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import callara.client.android.video.player.AbsPlayer;
import callara.client.android.video.player.IYCPlayer;
import callara.client.android.video.player.YCPlayListener;

import dravidor.client.android.library.media.R;

final class FloatPlayerView extends AbsPlayerView {
    private Activity mActivity;
    private IYCPlayer mYCPlayer;

    private YCPlayerViewCallback mYCPlayerViewCallback;
    private ImageView closeButton;
    private RelativeLayout surfaceContainer;
    /**
     * Set by the close button and cleared on hiding or screen-off; close passes it to the
     * callback.
     */
    private boolean isPlaying;

    public FloatPlayerView(Context context) {
        super(context);
    }

    public FloatPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FloatPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayout() {
        return R.layout.float_player_view_layout;
    }

    @Override
    protected void initView() {
        surfaceContainer = (RelativeLayout) findViewById(R.id.surface_container);
        closeButton = (ImageView) findViewById(R.id.float_close);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while playing only pauses; the close follows from onPausePlaying with
                // isPlaying still true, so the callback gets onClickClose(true). A tap while
                // paused closes at once with false.
                if (mYCPlayer != null) {
                    isPlaying = mYCPlayer.isPlaying();
                    if (isPlaying) {
                        mYCPlayer.pause();
                    } else {
                        close();
                    }
                }
            }
        });
    }

    private void close() {
        // The callback is copied first because setup(null, null, null) clears the field before it
        // is invoked.
        YCPlayerViewCallback callback = mYCPlayerViewCallback;
        setup(null, null, null);
        if (callback != null) {
            callback.onClickClose(isPlaying);
        }
    }

    protected ViewGroup getSurfaceContainer() {
        return surfaceContainer;
    }

    private void addTextureView() {
        // Added to a container that setup has just emptied, so it becomes child 0, the view the
        // scaling and rotation helpers look for.
        YCTextureView surfaceView = new YCTextureView(getContext());
        surfaceView.setSurfaceTextureListener(new TextureViewListener(mYCPlayer));
        surfaceContainer.addView(surfaceView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // isPlaying is cleared before pausing, so a close triggered by the resulting
        // onPausePlaying reports false to the callback.
        if (visibility != VISIBLE) {
            isPlaying = false;
            if (mYCPlayer != null && mYCPlayer.isPlaying()) {
                mYCPlayer.pause();
            }
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Same rule as for a hidden window: a screen-off pause is reported to the callback as not
        // playing.
        if (screenState == SCREEN_STATE_OFF) {
            isPlaying = false;
            if (mYCPlayer != null && mYCPlayer.isPlaying()) {
                mYCPlayer.pause();
            }
        }
    }

    private void closeWindow(){
        // Reuses the close button's logic: a playing player is paused first, and a stopped one is
        // closed; with no player bound, nothing happens.
        closeButton.performClick();
    }

    private YCPlayListener mYCPlayListener = new YCPlayListener() {
        @Override
        public void onVideoModelError(AbsPlayer ycPlayer) {
            closeWindow();
        }

        @Override
        public void onStartPrepare(AbsPlayer ycPlayer) {
        }

        @Override
        public void onPrepared(AbsPlayer ycPlayer) {
        }

        @Override
        public void onPrepareError(AbsPlayer ycPlayer, Exception e) {
            closeWindow();
        }

        @Override
        public void onVideoSizeChanged(AbsPlayer ycPlayer, int width, int height) {
            scaleVideoSize(width, height);
        }

        @Override
        public void onBufferingUpdate(AbsPlayer ycPlayer, int percent) {

        }

        @Override
        public void onInfo(int what, int extra) {
            switch (what) {
                // video rotation changed
                case 10001:
                    // The extra value is applied as the surface's rotation in degrees.
                    setVideoRotation(extra);
                    break;
            }
        }

        @Override
        public void onStartPlaying(AbsPlayer ycPlayer) {
            // Scales to the player's reported size with the default FIT_CENTER mode.
            scaleVideoSize(ycPlayer.getVideoWidth(), ycPlayer.getVideoHeight());
            setKeepScreenOn(true);
        }

        @Override
        public void onPausePlaying(AbsPlayer ycPlayer) {
            setKeepScreenOn(false);
            close();
        }

        @Override
        public void onStopPlaying(AbsPlayer ycPlayer) {
            setKeepScreenOn(false);
            closeWindow();
        }

        @Override
        public void onPlayError(AbsPlayer ycPlayer, int what, int extra) {
            setKeepScreenOn(false);
            closeWindow();
        }

        @Override
        public void onCompletion(AbsPlayer ycPlayer) {
            setKeepScreenOn(false);
            closeWindow();
        }

        @Override
        public void onStartSeek(AbsPlayer ycPlayer) {

        }

        @Override
        public void onSeekComplete(AbsPlayer ycPlayer) {

        }

    };

    public void setup(Activity activity, IYCPlayer player, YCPlayerViewCallback callBack) {
        // Always clears the old surface first, so a call with nulls leaves the window empty.
        surfaceContainer.removeAllViews();

        mActivity = activity;
        mYCPlayer = player;
        mYCPlayerViewCallback = callBack;

        // The listener and a new texture view are attached only when all three arguments are
        // non-null. The layout must already be inflated, since surfaceContainer comes from
        // initView.
        if (mActivity != null && mYCPlayer != null && mYCPlayerViewCallback != null) {
            mYCPlayer.addYCPlayCallback(mYCPlayListener);
            addTextureView();
        }
    }

    public interface YCPlayerViewCallback {
        void onClickClose(boolean isPlaying);
    }
}
