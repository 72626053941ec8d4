// Stand-in for the Xiaomi MiPush SDK client (served by no registry): only the members the app calls.
// The alias and the registration id live in local preferences; there is no push server.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class MiPushClient {
    private static final String PREFS = "mipush_stand_in";

    /** The action the MiPush receiver is declared for. */
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    /**
     * Makes the registration id once per install and broadcasts the "register" command result to
     * the app's MiPush receiver, as the SDK does after registering; app id and key are not checked.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        String regId = getRegId(context);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
        }
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra("command", new MiPushCommandMessage("register", 0)).putExtra("regId", regId));
    }

    /**
     * Only saves the alias locally and ignores category, whereas the MiPush SDK sends the alias to
     * its server.
     */
    public static void setAlias(Context context, String alias, String category) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
    }

    /** The id a registration broadcast handed over, or null before one. */
    public static String getRegId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", null);
    }

    /** Clears the notifications that push posted (the stand-in posts none of its own). */
    public static void clearNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(PREFS, 0);
    }
}
