/*
 * Keeps the video's aspect ratio inside a TextureView by scaling its transform about the view
 * centre, recomputed whenever the video size or the view size changes.
 */
package callara.client.android.video.player.view;

import android.content.Context;
import android.graphics.Matrix;
import android.view.TextureView;

/**
 * TextureView that scales the video picture inside itself; the scale is applied again when the
 * view changes size.
 */
public class YCTextureView extends TextureView {
    private int mVideoWidth;
    private int mVideoHeight;
    private ScalableType mScalableType;

    public YCTextureView(Context context) {
        super(context);
    }

    public void scaleVideoSize(int videoWidth, int videoHeight, ScalableType scalableType) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        // The type is only checked for null; FIT_CENTER is its only value.
        mScalableType = scalableType;
        applyScale();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyScale();
    }

    /**
     * The texture is stretched over the whole view by default; this matrix undoes the stretch so
     * the picture keeps its aspect ratio.
     */
    private void applyScale() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Before layout the view size is 0, so nothing is applied until onSizeChanged calls this
        // again.
        if (mScalableType == null || mVideoWidth <= 0 || mVideoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float scale = Math.min(viewWidth / mVideoWidth, viewHeight / mVideoHeight);
        Matrix matrix = new Matrix();
        // Example: a 1920x1080 video in a 1080x1920 view gives scale 0.5625, so x stays 1.0 and y
        // becomes about 0.316, a 1080x607.5 picture centred vertically.
        matrix.setScale(mVideoWidth * scale / viewWidth, mVideoHeight * scale / viewHeight, viewWidth / 2, viewHeight / 2);
        setTransform(matrix);
    }

    public enum ScalableType {
        /** Whole picture visible, as large as fits, centred. */
        FIT_CENTER
    }
}
