// Stand-in for the Xiaomi MiPush SDK receiver base (served by no registry). The broadcast carries
// either a "command" (MiPushCommandMessage) or a clicked "message" (MiPushMessage) extra.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Object command = intent.getSerializableExtra("command");
        Object message = intent.getSerializableExtra("message");
        // Any command, whatever its name, goes to onReceiveRegisterResult; the MiPush SDK also has
        // onCommandResult and pass-through and arrival callbacks, which this stub never calls.
        if (command instanceof MiPushCommandMessage) {
            String regId = intent.getStringExtra("regId");
            if (regId != null) {
                context.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE).edit().putString("regId", regId).apply();
            }
            onReceiveRegisterResult(context, (MiPushCommandMessage) command);
        } else if (message instanceof MiPushMessage) {
            onNotificationMessageClicked(context, (MiPushMessage) message);
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
