/*
 * Inflates a header view inside either a RecyclerView or a ListView and passes it to a binding
 * hook. The layout id and all hooks are meant to be overridden by subclasses.
 */
package callara.client.android.uilibrary.adapter.item;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

public class AdapterHeadItem {
    public View root;

    public AdapterHeadItem(Activity context, RecyclerView parent) {
        // Because attachToRoot is false, the parent only shapes the layout params, and adding the
        // view is left to the list.
        root = LayoutInflater.from(context).inflate(getLayoutResId(), parent, false);
        // This is a constructor call, so subclass field initializers have not run yet when it
        // executes.
        onBindViews(root);
    }

    public AdapterHeadItem(Activity context, ListView parent) {
        root = LayoutInflater.from(context).inflate(getLayoutResId(), parent, false);
        onBindViews(root);
    }

    @LayoutRes
    public int getLayoutResId() {
        return 0;
    }

    public void onBindViews(View root) {
    }

    public void onSetViews() {

    }

    public void onUpdateViews() {

    }
}
