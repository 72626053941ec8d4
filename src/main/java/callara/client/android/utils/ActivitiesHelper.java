/*
 * Process-wide singleton that keeps a list of activities, newest last, and finishes groups of
 * them. The query methods read the list under the instance lock. The close methods copy the chosen
 * activities under the lock and then finish them outside it, topmost first.
 */
package callara.client.android.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of the live activities, bottom first; activities add themselves when created and remove
 * themselves when destroyed.
 */
public class ActivitiesHelper {

    private static final ActivitiesHelper INSTANCE = new ActivitiesHelper();

    /**
     * Guarded by the instance lock; every access goes through a synchronized method or block.
     */
    private final List<Activity> mActivities = new ArrayList<Activity>();

    private ActivitiesHelper() {
    }

    public static ActivitiesHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(Activity activity) {
        if (activity != null) {
            // Removing first keeps each activity in the list once; adding one again moves it to
            // the top.
            mActivities.remove(activity);
            mActivities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * The most recently added activity, or null.
     */
    public synchronized Activity getTopActivity() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    /**
     * The activity just below the top one, or null.
     */
    public synchronized Activity getSecondActivity() {
        return mActivities.size() < 2 ? null : mActivities.get(mActivities.size() - 2);
    }

    /**
     * All activities of the given class, bottom first.
     */
    public synchronized List<Activity> getTargetActivity(Class<? extends Activity> clazz) {
        List<Activity> result = new ArrayList<Activity>();
        for (Activity activity : mActivities) {
            if (clazz.isInstance(activity)) {
                result.add(activity);
            }
        }
        return result;
    }

    /**
     * The topmost activity of the given class, or null.
     */
    public synchronized Activity getTopTargetActivity(Class<? extends Activity> clazz) {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            if (clazz.isInstance(mActivities.get(i))) {
                return mActivities.get(i);
            }
        }
        return null;
    }

    /**
     * Finishes every activity above target, so that target comes to the front.
     */
    public void closeToTarget(Activity target) {
        // Example: for A, B, C, D with target B, C and D are finished, D first; a target not in
        // the list finishes nothing.
        List<Activity> above = new ArrayList<Activity>();
        synchronized (this) {
            int index = mActivities.indexOf(target);
            if (index < 0) {
                return;
            }
            // subList is a view of the shared list, so it is copied before the lock is released.
            above.addAll(mActivities.subList(index + 1, mActivities.size()));
        }
        finish(above);
    }

    /**
     * Finishes every activity that is not of the given class.
     */
    public void closeExcept(Class<? extends Activity> clazz) {
        List<Activity> others = new ArrayList<Activity>();
        synchronized (this) {
            for (Activity activity : mActivities) {
                if (!clazz.isInstance(activity)) {
                    others.add(activity);
                }
            }
        }
        finish(others);
    }

    /**
     * Finishes every activity of the given class.
     */
    public void closeTarget(Class<? extends Activity> clazz) {
        // getTargetActivity already returns a new list, so no extra copy is needed.
        finish(getTargetActivity(clazz));
    }

    public void closeAll() {
        List<Activity> all;
        synchronized (this) {
            all = new ArrayList<Activity>(mActivities);
        }
        finish(all);
    }

    private void finish(List<Activity> activities) {
        // Walks from the end so the topmost activity is finished first.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            // Activities already finishing are skipped, so finish() is not called on them twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
