/*
 * Shows an avatar image through a FrescoImageView with aspect ratio 1, plus a badge icon, both
 * inflated from view_user_avatar. The image setters pass the URI straight to the FrescoImageView,
 * while setRightBottomIcon stores the two flags and picks the badge. onMeasure sizes the badge to
 * the new width and calls setRightBottomIcon again, so the badge variant follows the measured
 * width. Two static width thresholds are shared by all instances.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

public class UserAvatarView extends FrameLayout {

    private FrescoImageView mAvatarView;

    private ImageView mVipIconView;

    /**
     * Kept so that onMeasure can re-apply the badge with the last flags passed to
     * setRightBottomIcon.
     */
    private boolean isAuthFlag;
    private boolean isAuthFlagSpecial;

    private Context mContext;

    /**
     * Pixel thresholds for 40 and 56 dp, filled by the first instance created outside edit mode
     * and reused by every later one; 0 means not yet computed.
     */
    private static int sWidthMid = 0;
    private static int sWidthMax = 0;

    public UserAvatarView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public UserAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public UserAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        // In the layout editor nothing is inflated, so the child view fields stay null there.
        if (!isInEditMode()) {
            if (sWidthMid == 0) {
                sWidthMid = ScreenUtils.dp2px(mContext, 40);
            }
            if (sWidthMax == 0) {
                sWidthMax = ScreenUtils.dp2px(mContext, 56);
            }

            LayoutInflater.from(getContext()).inflate(R.layout.view_user_avatar, this);
            mAvatarView = (FrescoImageView) findViewById(R.id.avatar);
            mVipIconView = (ImageView) findViewById(R.id.vip_icon);
            mAvatarView.setAspectRatio(1.0f);
        }
    }

    public void setPressedStateOverlay()
    {
       mAvatarView.setDraweeHierarchy(ScalingUtils.ScaleType.FOCUS_CROP,R.drawable.default_persion_small,
               ScalingUtils.ScaleType.FOCUS_CROP,R.drawable.default_persion_small,
               ScalingUtils.ScaleType.FOCUS_CROP,R.drawable.circle_clickoverlay,
               RoundingParams.asCircle());
    }

    public void setImageURI(Uri uri) {
        mAvatarView.setImageURI(uri);
    }

    public void setImageURI(Uri uri, ImageRequest.RequestLevel requestLevel) {
        mAvatarView.setImageURIWithRequestLevel(uri, requestLevel);
    }

    public void setImageURI(Uri uri, BaseControllerListener<ImageInfo> controllerListener) {
        mAvatarView.setImageURIWithControllerListener(uri, controllerListener);
    }

    public void setImageURI(Uri uri, boolean isAuthFlag, boolean isAuthFlagSpecial) {
        mAvatarView.setImageURI(uri);
        setRightBottomIcon(isAuthFlag, isAuthFlagSpecial);
    }

    /**
     * The special flag wins over the plain one and always shows the expert badge. With only
     * isAuthFlag set, the drawable depends on the measured width: small below the 40 dp threshold,
     * big above 56 dp, and middle in between, including both bounds.
     */
    public void setRightBottomIcon(boolean isAuthFlag, boolean isAuthFlagSpecial) {
        this.isAuthFlag = isAuthFlag;
        this.isAuthFlagSpecial = isAuthFlagSpecial;
        if (isAuthFlagSpecial) {
            mVipIconView.setImageResource(R.drawable.expert_vip_icon);
            mVipIconView.setVisibility(VISIBLE);
        } else if (isAuthFlag) {
            // Before the first measure pass the width is 0, so the small badge is picked here
            // until onMeasure calls this method again.
            if (getMeasuredWidth() < sWidthMid) {
                mVipIconView.setImageResource(R.drawable.user_vip_icon_small);
            } else if (getMeasuredWidth() > sWidthMax) {
                mVipIconView.setImageResource(R.drawable.user_vip_icon_big);
            } else {
                mVipIconView.setImageResource(R.drawable.user_vip_icon_middle);
            }
            mVipIconView.setVisibility(VISIBLE);
        } else {
            mVipIconView.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The badge side is 30% of the avatar width, using integer division: a 150 px width gives
        // 45 px, and a 33 px width gives 9 px.
        int vipWith = getMeasuredWidth() * 3 / 10;

        ViewGroup.LayoutParams params = mVipIconView.getLayoutParams();
        params.width = vipWith;
        params.height = vipWith;
        mVipIconView.setLayoutParams(params);

        setRightBottomIcon(isAuthFlag, isAuthFlagSpecial);
    }
}
