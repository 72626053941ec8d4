/*
 * Vertical, horizontally centred panel that shows a walk time and a horizontal list of time
 * entries, with a placeholder layout when the list is empty. init inflates the layout and wires a
 * RecyclerView to a private adapter. After that, setData formats the time and swaps the adapter's
 * data.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;

import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PooTimeListBean;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.ui.liuliu.adapteritem.LiuliuDetailPoosItem;

public class LiuliuDetailWalkPetView extends LinearLayout {

    private TextView mWalkPetTimeTv;
    private RecyclerView mRecyclerView;
    private PoosListAdapter mAdapter;

    public LiuliuDetailWalkPetView(Context context) {
        super(context);
        init();
    }

    public LiuliuDetailWalkPetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiuliuDetailWalkPetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LiuliuDetailWalkPetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_liuliu_detail_walk_pet, this, true);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mWalkPetTimeTv = (TextView) findViewById(R.id.tv_walk_pet_time);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Horizontal and not reversed, so the entries scroll sideways in list order.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Starts with no data until setData supplies a list.
        mAdapter = new PoosListAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void setData(int walkPetTime, List<PooTimeListBean> list) {
        // The walk time integer is turned into display text by PetTimeUtils.timeFormat8.
        mWalkPetTimeTv.setText(PetTimeUtils.timeFormat8(walkPetTime));

        // Null and empty are handled the same way: the adapter is given null and the no-record
        // layout is shown. Any non-empty list hides that layout again.
        if (list == null || list.isEmpty()) {
            mAdapter.setData(null);
            findViewById(R.id.layout_no_walk_pet_record).setVisibility(View.VISIBLE);
        } else {
            mAdapter.setData(list);
            findViewById(R.id.layout_no_walk_pet_record).setVisibility(View.GONE);
        }
    }

    /**
     * Uses a single item type; every row is built by LiuliuDetailPoosItem.
     */
    private class PoosListAdapter extends CommonRcvAdapter<PooTimeListBean> {

        protected PoosListAdapter(List<PooTimeListBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<PooTimeListBean> onCreateItem(int viewType) {
            // Returns a new anonymous LiuliuDetailPoosItem for each item the adapter creates.
            return new LiuliuDetailPoosItem() {};
        }
    }
}
