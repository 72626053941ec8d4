/*
 * Handles Xiaomi push SDK callbacks. After a successful register command it sets the logged-in
 * user's uid as the push alias and uploads the registration id through UserController as push type
 * 2, logging only the outcome. When the user taps a notification, the title, the description and
 * the "p1" value of the JSON content are posted as a ClickXMPushMessageEvent on the message event
 * bus from EventBusUtil.
 */
package dravidor.client.android.hardware.library.push;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.utils.LogUtils;

import org.json.JSONObject;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.push.ClickXMPushMessageEvent;

public class XiaoMiPushReceiver extends PushMessageReceiver{
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String command = miPushCommandMessage.getCommand();
        // Only the registration command is handled, and only when its result code is 0; any other
        // command or result code is ignored without logging.
        if ("register".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                Account account = AccountManager.getInstance().getLoginAccount();
                // The alias is the logged-in user's uid as a string, so uid 1001 gives the alias
                // "1001".
                MiPushClient.setAlias(BaseApplication.app, String.valueOf(account.getUid()), null);
                // The registration id is read back from MiPushClient rather than taken from the
                // command message, and that value is what gets uploaded.
                final String regId = MiPushClient.getRegId(BaseApplication.app);

                // push type 2: Xiaomi push token
                UserController.getInstance().updatePushToken(account, regId, 2, new Listener<Boolean>() {
                    @Override
                    public void onNext(Controller controller, Boolean aBoolean) {
                        if (aBoolean) {
                            LogUtils.d("XiaoMiPushReceiver", "提交小米Push token成功:" + regId);
                        } else {
                            LogUtils.d("XiaoMiPushReceiver", "提交小米Push token失败");
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        LogUtils.d("XiaoMiPushReceiver", "提交小米Push token失败:" + e.getDetail());
                    }
                });
            }
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        // The base class runs its own click handling first; this method then only extracts fields
        // and posts an event.
        super.onNotificationMessageClicked(context, miPushMessage);
        String title = miPushMessage.getTitle();
        String content = miPushMessage.getDescription();
        String customContent = miPushMessage.getContent();
        LogUtils.d("XGPushReceiver", "title ->" + title);
        LogUtils.d("XGPushReceiver", "content ->" + content);
        LogUtils.d("XGPushReceiver", "customContent ->" + customContent);
        try {
            JSONObject jsonObject = new JSONObject(customContent);
            String objectId = jsonObject.optString("p1");
            // Unlike the XG receiver, a missing or empty "p1" posts nothing, so {"p1":""} or {} is
            // dropped, while content that fails to parse still posts an event with a null
            // objectId.
            if(!TextUtils.isEmpty(objectId)) {
                LogUtils.d("XiaoMiPushReceiver", "post ClickXMPushMessageEvent");
                EventBusUtil.getInstance().getMessageEventBus().post(new ClickXMPushMessageEvent(title, content, objectId));
            }
        } catch (Exception e) {
            LogUtils.d("XiaoMiPushReceiver", "post ClickXMPushMessageEvent");
            EventBusUtil.getInstance().getMessageEventBus().post(new ClickXMPushMessageEvent(title, content, null));
        }

    }

}
