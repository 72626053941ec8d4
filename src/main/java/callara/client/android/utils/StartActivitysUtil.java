/*
 * Collects intents and later launches them all from one activity, skipping null intents.
 */
package callara.client.android.utils;

import android.app.Activity;
import android.content.Intent;

import callara.client.android.utils.java.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class StartActivitysUtil {

    private List<Intent> mIntents = new ArrayList<Intent>();

    public void addIntent(Intent intent) {
        if (intent != null) {
            mIntents.add(intent);
        }
    }

    public void start(Activity activity) {
        if (activity != null && !CollectionUtils.isEmpty(mIntents)) {
            // A lone intent uses startActivity. Several intents use startActivities, which stacks
            // them so that the last intent ends up on top.
            if (mIntents.size() == 1) {
                activity.startActivity(mIntents.get(0));
            } else {
                activity.startActivities(mIntents.toArray(new Intent[0]));
            }
        }
    }

}
