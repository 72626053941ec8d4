/*
 * Builds a bottom popup of equal-width text buttons, one for each platform whose parameters were
 * set on the Builder, in a fixed order regardless of the order of setter calls. The Builder only
 * stores string arrays, plus an int for the Wechat and WechatMoments entries. The constructor
 * turns each non-null array into a button whose runnable calls the matching ThirdShareModule
 * method. The activity must be a PetstarActivity, because the share and dialog modules are reached
 * by casting it, and a tap dismisses the popup before the share starts.
 */
package dravidor.client.android.hardware;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import callara.client.android.sharelib.ShareUtils;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.module.ThirdShareModule;

/**
 * Bottom share panel with one button per platform whose parameters were given; a tap shares
 * through the activity's ThirdShareModule and closes the panel.
 */
public class ThirdSharePannel {
    private final PopupWindow mPopupWindow;
    private final Activity mActivity;
    // A refused share shows the refusal in the same one-button dialog as a missing WeChat client.
    private final ShareUtils.PlatformShareListener mShareListener = new ShareUtils.PlatformShareListener() {
        @Override
        public void onComplete(String platformName) {
        }

        @Override
        public void onError(String platformName, Throwable throwable) {
            ((PetstarActivity) mActivity).getDialogModule().showOneButtonDialog(mActivity.getString(R.string.pet_text_1362),
                    throwable.getMessage(), mActivity.getString(R.string.pet_text_136), null);
        }

        @Override
        public void onCancel(String platformName) {
        }
    };

    /**
     * The runnables read the builder's arrays at tap time, so a setter called on the same Builder
     * after build changes what an existing button shares, though not which buttons exist.
     */
    private ThirdSharePannel(final Builder builder) {
        mActivity = builder.mActivity;
        LinearLayout content = new LinearLayout(mActivity);
        int padding = ScreenUtils.dp2px(mActivity, 16);
        content.setPadding(0, padding, 0, padding);
        content.setBackgroundColor(Color.WHITE);
        if (builder.mWeibo != null) {
            addButton(content, R.string.share_weibo, new Runnable() {
                @Override
                public void run() {
                    getModule().shareToWeibo(builder.mWeibo[0] + " " + builder.mWeibo[1], builder.mWeibo[2], mShareListener);
                }
            });
        }
        if (builder.mQQ != null) {
            addButton(content, R.string.share_qq, new Runnable() {
                @Override
                public void run() {
                    // Indices follow setQQParams: title, content, imageUrl, url.
                    getModule().shareToQQ(builder.mQQ[0], builder.mQQ[1], builder.mQQ[2], builder.mQQ[3], false, mShareListener);
                }
            });
        }
        if (builder.mQzone != null) {
            addButton(content, R.string.share_qzone, new Runnable() {
                @Override
                public void run() {
                    getModule().shareToQZone(builder.mQzone[0], builder.mQzone[1], builder.mQzone[2], builder.mQzone[3], false, mShareListener);
                }
            });
        }
        if (builder.mWechat != null) {
            // Copied into a local at build time, so later calls to setWechatParams do not change
            // the int this button passes.
            final int from = builder.mWechatFrom;
            addButton(content, R.string.share_wechat, new Runnable() {
                @Override
                public void run() {
                    // These two pass null instead of mShareListener, so a failure here never
                    // reaches this panel's error dialog.
                    getModule().shareToWechat(builder.mWechat[0], builder.mWechat[1], builder.mWechat[2], builder.mWechat[3], from, null);
                }
            });
        }
        if (builder.mWechatMoments != null) {
            final int from = builder.mWechatMomentsFrom;
            addButton(content, R.string.share_wechat_moments, new Runnable() {
                @Override
                public void run() {
                    getModule().shareToWechatMoments(builder.mWechatMoments[0], builder.mWechatMoments[1], builder.mWechatMoments[2], builder.mWechatMoments[3], from, null);
                }
            });
        }
        // Full screen width and content height; focusable true lets the popup take the back key,
        // and outside touches dismiss it.
        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
    }

    private ThirdShareModule getModule() {
        return ((PetstarActivity) mActivity).getThirdShareModule();
    }

    /**
     * A zero width with weight 1 splits the row evenly, e.g. three set platforms get a third of
     * the width each.
     */
    private void addButton(LinearLayout content, int textRes, final Runnable share) {
        TextView button = new TextView(mActivity);
        button.setText(textRes);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the popup is already gone when the share screen or an error
                // dialog appears.
                mPopupWindow.dismiss();
                share.run();
            }
        });
        content.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public void show() {
        // Showing a popup over the window of a finishing activity can fail, so show does nothing
        // then.
        if (!mActivity.isFinishing()) {
            mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    public void release() {
        mPopupWindow.dismiss();
    }

    public static class Builder {
        private final Activity mActivity;
        /**
         * A null array means that platform gets no button; each setter replaces the whole array.
         */
        private String[] mWeibo, mQQ, mQzone, mWechat, mWechatMoments;
        private int mWechatFrom, mWechatMomentsFrom;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setWeiboParams(String content, String url, String imageUrl) {
            mWeibo = new String[]{content, url, imageUrl};
            return this;
        }

        public Builder setQQParams(String title, String content, String imageUrl, String url) {
            mQQ = new String[]{title, content, imageUrl, url};
            return this;
        }

        public Builder setQzoneParams(String title, String content, String imageUrl, String url) {
            mQzone = new String[]{title, content, imageUrl, url};
            return this;
        }

        public Builder setWechatParams(String title, String content, String imageUrl, String url, int from) {
            mWechat = new String[]{title, content, imageUrl, url};
            mWechatFrom = from;
            return this;
        }

        public Builder setWechatMomentsParams(String title, String content, String imageUrl, String url, int from) {
            mWechatMoments = new String[]{title, content, imageUrl, url};
            mWechatMomentsFrom = from;
            return this;
        }

        public ThirdSharePannel build() {
            return new ThirdSharePannel(this);
        }
    }
}
