/*
 * Ties the player's output to the TextureView's surface lifetime. A Surface is made when the
 * texture appears and handed to start, and it is torn down when the texture goes.
 */
package callara.client.android.video.player.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import callara.client.android.video.player.IYCPlayer;

/**
 * Starts the player on the texture once it is available and stops it when the texture goes.
 */
class TextureViewListener implements TextureView.SurfaceTextureListener {
    private final IYCPlayer mPlayer;
    private Surface mSurface;

    TextureViewListener(IYCPlayer player) {
        mPlayer = player;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        mPlayer.start(mSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is stopped before the Surface is released, so it never draws into a released
        // surface.
        mPlayer.stopAndRelease();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
