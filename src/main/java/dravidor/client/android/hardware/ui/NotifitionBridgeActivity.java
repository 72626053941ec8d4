/*
 * Builds notification intents through two static factories, and onSafeCreate reads back the same
 * extra keys they wrote. A push command is tried first. Otherwise the named class, or the launcher
 * when no name was given, is started with any stored bundle as its extras.
 */
package dravidor.client.android.hardware.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.commandhandler.DraviDorCommandHandlers;
import dravidor.client.android.hardware.ui.login.LauncherActivity;

/**
 * Notification tap target: opens the named activity with the given extras, or runs the push's
 * command url and falls back to the launcher when no handler takes it; then finishes.
 */
public class NotifitionBridgeActivity extends PetstarActivity {

    private static final String KEY_CLASS_NAME = "className";
    private static final String KEY_BUNDLE = "bundle";
    private static final String KEY_CUSTOM_CONTENT = "customContent";

    public static Intent getLauncherIntent(Context context, String activityClassName) {
        return getLauncherIntent(context, activityClassName, null);
    }

    public static Intent getLauncherIntent(Context context, String activityClassName, Bundle bundle) {
        Intent intent = new Intent(context, NotifitionBridgeActivity.class);
        intent.putExtra(KEY_CLASS_NAME, activityClassName);
        if (bundle != null) {
            intent.putExtra(KEY_BUNDLE, bundle);
        }
        // NEW_TASK is needed because the context building the intent may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getDraviDorIntent(Context context, String customContent) {
        Intent intent = new Intent(context, NotifitionBridgeActivity.class);
        intent.putExtra(KEY_CUSTOM_CONTENT, customContent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        String customContent = getIntent().getStringExtra(KEY_CUSTOM_CONTENT);
        // Absent content, or content that no handler takes, falls through to starting an activity.
        if (customContent == null || !new DraviDorCommandHandlers(this).executeCommand(customContent)) {
            String className = getIntent().getStringExtra(KEY_CLASS_NAME);
            Intent intent = new Intent().setClassName(this, className != null ? className : LauncherActivity.class.getName());
            Bundle bundle = getIntent().getBundleExtra(KEY_BUNDLE);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
        }
        // Finishes on every path, so the bridge never stays in the back stack.
        finish();
    }
}
