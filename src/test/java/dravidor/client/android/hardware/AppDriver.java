package dravidor.client.android.hardware;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import callara.client.android.retrofit.client.Ok3Client;

import dravidor.client.android.hardware.ui.login.LauncherActivity;

import standin.PetServer;

/** Drives the app as a user would: starts it from its launcher intent and follows started screens. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts a fresh stand-in server and points the app's hosts at it. */
    public static PetServer startServer() {
        try {
            PetServer server = new PetServer().start(0);
            System.setProperty(Ok3Client.BASE_PROPERTY, server.base());
            return server;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), LauncherActivity.class);
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    public static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Builds the screen that {@code from} started last, or returns null if it started none. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown TextViews (buttons included), in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add((view instanceof android.widget.Button ? "[" + text + "]" : text.toString()));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static String describe(Activity activity) {
        return activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"\n  " + String.join("\n  ", visibleTexts(activity));
    }
}
