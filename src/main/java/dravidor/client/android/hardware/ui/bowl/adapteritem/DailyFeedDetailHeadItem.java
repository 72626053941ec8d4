/*
 * Header row above a daily feed list that can be attached to a RecyclerView or a ListView. It
 * shows a total consumption number, taken from the subclass's getTotalConsumption on update or
 * written directly through setTotalConsumption.
 */
package dravidor.client.android.hardware.ui.bowl.adapteritem;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;

import dravidor.client.android.hardware.R;

public abstract class DailyFeedDetailHeadItem extends AdapterHeadItem {

    private TextView mTotalConsumptionTv;

    public DailyFeedDetailHeadItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    public DailyFeedDetailHeadItem(Activity activity, ListView listView) {
        super(activity, listView);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.head_item_daily_feed_detail;
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mTotalConsumptionTv = (TextView) root.findViewById(R.id.total_consumption_tv);
    }

    @Override
    public void onUpdateViews() {
        super.onUpdateViews();
        // A total of zero leaves the text untouched, so it keeps what the layout or an earlier
        // setTotalConsumption put there; 350 shows "350".
        if (getTotalConsumption() != 0) {
            mTotalConsumptionTv.setText(String.valueOf(getTotalConsumption()));
        }
    }

    public abstract int getTotalConsumption();

    public void setTotalConsumption(int totalConsumption) {
        // Unlike onUpdateViews, this writes any value, zero included.
        mTotalConsumptionTv.setText(String.valueOf(totalConsumption));
    }
}
