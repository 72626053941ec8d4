/*
 * Builds a list item's view for either a RecyclerView or a ListView parent, then lets subclasses
 * look up child views. Subclasses supply the layout and override the empty hooks.
 */
package callara.client.android.uilibrary.adapter.item;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

public class AdapterCountItem {
    public View root;

    public AdapterCountItem(Activity context, RecyclerView parent) {
        // Passing false for attachToRoot gives the view the parent's layout params without adding
        // it, leaving insertion to the list.
        root = LayoutInflater.from(context).inflate(getLayoutResId(), parent, false);
        // This runs during construction, so a subclass override executes before that subclass's
        // own field initializers.
        onBindViews(root);
    }

    public AdapterCountItem(Activity context, ListView parent) {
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
