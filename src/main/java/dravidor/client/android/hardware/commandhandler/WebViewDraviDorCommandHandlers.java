/*
 * Routes URI commands from a web page through a CommandRouter whose single "sns" handler answers
 * "shareNew" by filling a ThirdSharePannel builder with per-platform parameters and showing the
 * panel. The builder is created on the first share and reused afterwards. Each platform's link is
 * built from the page url by WebUrlConfig.getShareFromUrl. The activity is held weakly, so sharing
 * stops once it is gone. onBackPressed lets the owner dismiss a showing ActionShareView and
 * reports whether it did.
 */
package dravidor.client.android.hardware.commandhandler;

import android.text.TextUtils;

import callara.client.android.commandrouter.CommandHandler;
import callara.client.android.commandrouter.CommandRouter;
import callara.client.android.commandrouter.CommandRouterBuilder;
import callara.client.android.commandrouter.annotation.CommandAlias;
import callara.client.android.commandrouter.annotation.HandlerAlias;
import callara.client.android.commandrouter.annotation.ParamAlias;
import callara.client.android.commandrouter.driver.UriDriver;
import callara.client.android.sharelib.ActionShareView;

import java.lang.ref.WeakReference;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.ThirdSharePannel;
import dravidor.client.android.hardware.library.WebUrlConfig;

public class WebViewDraviDorCommandHandlers implements CommandHandlers {
    private CommandRouter mCommandRouter;
    private WeakReference<PetstarActivity> mActivityRef;

    private ActionShareView mActionShareView;

    private ThirdSharePannel mThirdSharePannel;
    /**
     * Kept across shares; every setter call in share overwrites the previous values, so one
     * builder serves all later shares.
     */
    private ThirdSharePannel.Builder mThirdShareBuilder;

    public WebViewDraviDorCommandHandlers(PetstarActivity activity) {
        mActivityRef = new WeakReference<PetstarActivity>(activity);
        mCommandRouter = new CommandRouterBuilder()
                .setDriver(new UriDriver())
                .addCommandHandler(new SNSUriCommandHandler())
                .addGeneralValueConverters()
                .build();
    }

    @Override
    public boolean executeCommand(String url) {
        return mCommandRouter.executeCommand(null, url);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when a showing share view was dismissed. The field is cleared, so a
        // second back press falls through to the caller.
        boolean result = false;
        if(mActionShareView != null && mActionShareView.isShowing()) {
            mActionShareView.dismiss();
            mActionShareView = null;
            result = true;
        }
        return result;
    }

    @HandlerAlias("sns")
    public class SNSUriCommandHandler extends CommandHandler {
        @CommandAlias(value = "shareNew")
        public void shareNew(Object tag, @ParamAlias("title") String title,  @ParamAlias("content") String content, @ParamAlias("icon") String icon, @ParamAlias("url") String url, @ParamAlias("sinaIcon") String sinaIcon) {
            share(title, content, icon, url, sinaIcon);
        }

        private void share(String title, String content, String icon, String url, String sinaIcon) {
            // A null or empty url, or a collected activity, makes the share a silent no-op.
            if(!TextUtils.isEmpty(url) && mActivityRef.get() != null) {

                if(mThirdShareBuilder == null) {
                    mThirdShareBuilder = new ThirdSharePannel.Builder(mActivityRef.get());
                }

                // Each platform gets its own link, derived from the same page url with a different
                // SHARE_FROM_ constant.
                mThirdShareBuilder.setWeiboParams(title, WebUrlConfig.getShareFromUrl(url, WebUrlConfig.SHARE_FROM_WEIBO), sinaIcon);
                mThirdShareBuilder.setQQParams(title, content, icon, WebUrlConfig.getShareFromUrl(url, WebUrlConfig.SHARE_FROM_QQ));
                mThirdShareBuilder.setQzoneParams(" ", title, icon, WebUrlConfig.getShareFromUrl(url, WebUrlConfig.SHARE_FROM_QZONE));
                mThirdShareBuilder.setWechatParams(title, content, icon, WebUrlConfig.getShareFromUrl(url, WebUrlConfig.SHARE_FROM_WECHAT), 4);
                mThirdShareBuilder.setWechatMomentsParams(title, " ", icon, WebUrlConfig.getShareFromUrl(url, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4);

                // A new panel is built and shown for each share; the earlier panel reference is
                // replaced, not dismissed.
                mThirdSharePannel = mThirdShareBuilder.build();
                mThirdSharePannel.show();
            }
        }

    }
}
