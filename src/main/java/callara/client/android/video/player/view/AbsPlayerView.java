/*
 * Base for player views that inflate their own layout and host a video surface inside a container
 * chosen by the subclass. Each constructor inflates getLayout into this view and then calls
 * initView. The scaling and rotation helpers act only on the container's first child.
 */
package callara.client.android.video.player.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

abstract class AbsPlayerView extends RelativeLayout {

    public AbsPlayerView(Context context) {
        super(context);
        init();
    }

    public AbsPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AbsPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs inside the superclass constructor, before subclass field initializers. Fields set in
     * initView must have no initializer in the subclass, or that initializer would overwrite them
     * once this returns.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(getLayout(), this);
        initView();
    }

    protected abstract int getLayout();

    protected abstract void initView();

    protected abstract ViewGroup getSurfaceContainer();

    protected void scaleVideoSize(int videoWidth, int videoHeight) {
        scaleVideoSize(videoWidth, videoHeight, YCTextureView.ScalableType.FIT_CENTER);
    }

    /**
     * Does nothing when the container is null or empty, or when its first child is not a
     * YCTextureView; the two-argument overload passes FIT_CENTER.
     */
    public void scaleVideoSize(int videoWidth, int videoHeight, YCTextureView.ScalableType scalableType) {
        ViewGroup container = getSurfaceContainer();

        if (null == container) {
            return;
        }

        if (container.getChildCount() > 0) {
            View view = container.getChildAt(0);
            if (view instanceof YCTextureView) {
                YCTextureView textureView = (YCTextureView) view;
                textureView.scaleVideoSize(videoWidth, videoHeight, scalableType);
            }
        }
    }

    /**
     * Rotates the first child of the surface container, whether it is a SurfaceView or another
     * view such as a texture view.
     */
    protected void setVideoRotation(float degree) {
        ViewGroup container = getSurfaceContainer();

        // Null and empty containers both return silently; invalidate makes the child redraw with
        // the new rotation.
        if (null == container) {
            return;
        }

        if (container.getChildCount() > 0) {
            View surfaceView = container.getChildAt(0);
            surfaceView.setRotation(degree);
            surfaceView.invalidate();
        }
    }
}
