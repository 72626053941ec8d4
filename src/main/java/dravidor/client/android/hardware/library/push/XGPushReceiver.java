/*
 * Handles XG push SDK callbacks for the app. When registration finishes, the device token is
 * uploaded through UserController for the account that AccountManager reports as logged in, tagged
 * as push type 1, and the result is only logged. A text message becomes a ReceivePushMessageEvent
 * carrying its title, its content and the "p1" value from its custom-content JSON, posted on the
 * message event bus from EventBusUtil for subscribers elsewhere. The remaining callbacks are left
 * empty.
 */
package dravidor.client.android.hardware.library.push;

import android.content.Context;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.utils.LogUtils;

import org.json.JSONObject;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.push.ReceivePushMessageEvent;

public class XGPushReceiver extends XGPushBaseReceiver{

    /**
     * Runs when XG registration finishes; the outcome only reaches the log, so a failed upload is
     * not retried here and nothing else is told about it.
     */
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult xgPushRegisterResult) {
        final String token = xgPushRegisterResult.getToken();

        Account account = AccountManager.getInstance().getLoginAccount();
        // push type 1: XG push token
        UserController.getInstance().updatePushToken(account, token, 1, new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean aBoolean) {
                // A false result and an onError call both end in a failure log line; neither path
                // changes any state.
                if(aBoolean) {
                    LogUtils.d("XGPushReceiver", "提交信鸽Push token成功:" + token);
                } else {
                    LogUtils.d("XGPushReceiver", "提交信鸽Push token失败");
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                LogUtils.d("XGPushReceiver", "提交信鸽Push token失败:" + e.getDetail());
            }
        });
    }

    @Override
    public void onUnregisterResult(Context context, int i) {

    }

    @Override
    public void onSetTagResult(Context context, int i, String s) {

    }

    @Override
    public void onDeleteTagResult(Context context, int i, String s) {

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        LogUtils.d("XGPushReceiver", "onTextMessage");
        // With a null context or a null message, only the entry line above is logged and no event
        // is posted.
        if(context != null && xgPushTextMessage != null) {
            String title = xgPushTextMessage.getTitle();
            String content = xgPushTextMessage.getContent();
            String customContent = xgPushTextMessage.getCustomContent();
            LogUtils.d("XGPushReceiver", "title ->" + title);
            LogUtils.d("XGPushReceiver", "content ->" + content);
            LogUtils.d("XGPushReceiver", "customContent ->" + customContent);

            try {
                // A null or non-JSON customContent makes this constructor throw, which lands in
                // the catch below; the event is still posted there, just with a null objectId.
                JSONObject jsonObject = new JSONObject(customContent);
                // optString gives an empty string when "p1" is missing, so this branch never
                // yields null: {"p1":"42"} gives "42", and {} gives "".
                String objectId = jsonObject.optString("p1");
                LogUtils.d("XGPushReceiver", "post ReceivePushMessageEvent");
                EventBusUtil.getInstance().getMessageEventBus().post(new ReceivePushMessageEvent(title, content, objectId));
            } catch (Exception e) {
                LogUtils.d("XGPushReceiver", "post ReceivePushMessageEvent");
                EventBusUtil.getInstance().getMessageEventBus().post(new ReceivePushMessageEvent(title, content, null));
            }

        }
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {

    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

    }

}
