/*
 * Header row of the hardware list holding four entry views and a pet-list title. One shared click
 * listener passes the clicked view's id to the subclass's onChildClick, so the subclass tells the
 * entries apart by their R.id values. The title keeps whatever visibility the layout gives it
 * until showTitle makes it visible.
 */
package dravidor.client.android.hardware.ui.beibei.adapteritem;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.utils.OnClickListener;

import dravidor.client.android.hardware.R;

public abstract class HardwareHeadItem extends AdapterHeadItem {
    private View    mPetRunView;
    private View    mHealthView;
    private View mLocationView;
    private View mTrackView;
    private TextView mPetListTitle;

    public HardwareHeadItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.hardware_header_layout;
    }
    @Override
    public void onBindViews(View root) {
        mPetRunView = root.findViewById(R.id.pet_run_button);
        mHealthView = root.findViewById(R.id.health_layout);
        mLocationView = root.findViewById(R.id.location_layout);
        mTrackView = root.findViewById(R.id.track_layout);
        mPetListTitle = (TextView) root.findViewById(R.id.pet_list_title);
    }

    @Override
    public void onSetViews() {
        mPetRunView.setOnClickListener(mOnClickListener);
        mHealthView.setOnClickListener(mOnClickListener);
        mLocationView.setOnClickListener(mOnClickListener);
        mTrackView.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onUpdateViews() {

    }

    abstract public void onChildClick(int id);

    /**
     * Shared by all four entry views; the fields it is attached to stay null until onBindViews has
     * run.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onSafeClick(View v) {
            onChildClick(v.getId());
        }
    };

    public void showTitle() {
        // Guards against a call made before onBindViews has looked the title up.
        if(mPetListTitle != null) {
            mPetListTitle.setVisibility(View.VISIBLE);
        }
    }
}
