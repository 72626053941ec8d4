/*
 * Inflates a footer view for either a RecyclerView or a ListView, then hands it to a binding hook.
 * Subclasses provide the layout id and fill in the empty hooks.
 */
package callara.client.android.uilibrary.adapter.item;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

public class AdapterFootItem {
    public View root;

    public AdapterFootItem(Activity context, RecyclerView parent) {
        // The view is not attached to the parent here; the list adds it later, while the parent
        // still supplies the layout params.
        root = LayoutInflater.from(context).inflate(getLayoutResId(), parent, false);
        // Overrides called here run before the subclass's fields are initialized.
        onBindViews(root);
    }

    public AdapterFootItem(Activity context, ListView parent) {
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
