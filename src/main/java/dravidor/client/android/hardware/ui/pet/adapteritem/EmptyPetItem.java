/*
 * Supplies a list row that only inflates the pet_list_item_no_pet layout. All three view hooks are
 * empty, so nothing inside the row changes with the list's data or position.
 */
package dravidor.client.android.hardware.ui.pet.adapteritem;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.uilibrary.adapter.item.AdapterFootItem;

import dravidor.client.android.hardware.R;

public class EmptyPetItem extends AdapterFootItem {
    public EmptyPetItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.pet_list_item_no_pet;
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
