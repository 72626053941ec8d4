// Stand-in for the Tencent XG push SDK manager (served by no registry): only registerPush. There is
// no push server: the device token is made once per install and kept in local preferences, and the
// registration result is broadcast to the app's XG receiver, as the SDK does after registering.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
    /** The action the XG receiver is declared for (feedback of registration and message calls). */
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    public static void registerPush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("xgpush_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // The XG SDK gets the token from its server; here it is a local random UUID without
            // dashes.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        context.sendBroadcast(new Intent(ACTION_FEEDBACK).setPackage(context.getPackageName()).putExtra("token", token));
    }
}
