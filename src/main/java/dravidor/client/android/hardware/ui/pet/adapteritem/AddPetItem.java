/*
 * Supplies a list row that only inflates the pet_add_list_item layout. Its bind, update and set
 * hooks are all empty, so the row shows the same static content whatever data or position the list
 * gives it.
 */
package dravidor.client.android.hardware.ui.pet.adapteritem;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.uilibrary.adapter.item.AdapterFootItem;

import dravidor.client.android.hardware.R;

public class AddPetItem extends AdapterFootItem {
    public AddPetItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.pet_add_list_item;
    }

    @Override
    public void onBindViews(View view) {

    }

    @Override
    public void onUpdateViews() {

    }

    @Override
    public void onSetViews() {

    }
}
