/*
 * Reuses the detail row's display, but passes a reversed index so the newest walk gets the highest
 * number.
 */
package dravidor.client.android.hardware.ui.liuliu.adapteritem;

import dravidor.client.android.hardware.library.bean.PooTimeListBean;

/**
 * A walk's row on the walk screen. Walks are listed newest first, so the number shown counts
 * down from the number of walks.
 */
public abstract class LiuliuWalkPetItem extends LiuliuDetailPoosItem {

    @Override
    public void onUpdateViews(PooTimeListBean pooTimeListBean, int position) {
        // The detail row shows position + 1, so this shows getWalkTimes() - position.
        super.onUpdateViews(pooTimeListBean, getWalkTimes() - 1 - position);
    }

    /**
     * Must return the list's size. Example: with 5 walks, position 0 shows 5 and position 4 shows
     * 1.
     */
    public abstract int getWalkTimes();
}
