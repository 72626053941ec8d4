// Stand-in for the Tencent XG push SDK receiver base (served by no registry). The broadcast
// carries a "token" (registration) or "title"/"content"/"customContent" (a text message).
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only registration and text-message broadcasts reach the subclass, and errorCode is
        // always 0; the XG SDK also calls the tag, unregister and notification callbacks, which
        // nothing here calls.
        if (intent.hasExtra("token")) {
            onRegisterResult(context, 0, new XGPushRegisterResult(intent.getStringExtra("token")));
        } else {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("customContent")));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tag);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tag);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
