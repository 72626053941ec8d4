/*
 * Routes URI commands for a plain Activity through a CommandRouter holding one handler under the
 * "shop" alias, whose "open" command launches PublicWebViewActivity with the given url.
 * executeCommand rewrites one specific address before handing every string to the router. The
 * handler reaches the Activity only through a weak reference set in the constructor.
 */
package dravidor.client.android.hardware.commandhandler;

import android.app.Activity;

import callara.client.android.commandrouter.CommandHandler;
import callara.client.android.commandrouter.CommandRouter;
import callara.client.android.commandrouter.CommandRouterBuilder;
import callara.client.android.commandrouter.annotation.CommandAlias;
import callara.client.android.commandrouter.annotation.HandlerAlias;
import callara.client.android.commandrouter.annotation.ParamAlias;
import callara.client.android.commandrouter.driver.UriDriver;

import java.lang.ref.WeakReference;

import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;

public class DraviDorCommandHandlers implements CommandHandlers {
    private CommandRouter mCommandRouter;
    /**
     * Weak, so this object does not keep the Activity alive; every use must check get() for null.
     */
    private WeakReference<Activity> mActivityRef;

    public DraviDorCommandHandlers(Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
        mCommandRouter = new CommandRouterBuilder()
                .setDriver(new UriDriver())
                .addCommandHandler(new ShopCommandHandler())
                .addGeneralValueConverters()
                .build();
    }

    @Override
    public boolean executeCommand(String url) {
        // Only this exact string is rewritten; any other url, including null, reaches the router
        // unchanged.
        if("youchong://pet/device/index".equals(url)) {
            url = "youchong://pet/deviceindex";
        }
        return mCommandRouter.executeCommand(null, url);
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes the back press, leaving it to the caller.
        return false;
    }

    @HandlerAlias("shop")
    public class ShopCommandHandler extends CommandHandler {
        @CommandAlias(value = "open")
        public void open(Object tag, @ParamAlias("url") String url) {
            // A collected Activity turns the command into a silent no-op.
            if(mActivityRef.get() != null) {
                PublicWebViewActivity.launch(mActivityRef.get(), url, "");
            }
        }
    }
}
