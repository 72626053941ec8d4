/*
 * Renders one walk's poo records as a list row: the title numbers the walk by its list position,
 * and a nested SimpleListView lists each poo time through its own adapter. Each row creates that
 * nested adapter once in onBindViews and then swaps its data on every update. Null or empty data
 * clears the nested list and shows the no-record text instead.
 */
package dravidor.client.android.hardware.ui.liuliu.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.CommonAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.widget.SimpleListView;

import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PooTimeBean;
import dravidor.client.android.hardware.library.bean.PooTimeListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;

public class LiuliuDetailPoosItem extends AdapterItem<PooTimeListBean> {
    private PooListAdapter mPooListAdapter;
    private TextView mWalkPetTimesTv;
    private TextView mNoPoosRecordTv;

    @Override
    public int getLayoutResId() {
        return R.layout.item_liuliu_detail_poos;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mWalkPetTimesTv = (TextView) root.findViewById(R.id.tv_walk_pet_times);
        mNoPoosRecordTv = (TextView) root.findViewById(R.id.tv_no_poo);
        SimpleListView simpleListView = (SimpleListView) root.findViewById(R.id.simple_list_view);
        // Starts with no data; onUpdateViews supplies the list for each bound bean.
        mPooListAdapter = new PooListAdapter(null);
        simpleListView.setAdapter(mPooListAdapter);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
    }

    @Override
    public void onUpdateViews(PooTimeListBean pooTimeListBean, int position) {
        super.onUpdateViews(pooTimeListBean, position);
        // Position is zero-based, so the first row is numbered 1: position 0 is formatted as 0+1.
        mWalkPetTimesTv.setText(String.format(PetStringUtil.getString(R.string.walk_pet_times_desc), position+1 ));
        List<PooTimeBean> data = pooTimeListBean.data;

        // Null and empty lists take the same path, and setData(null) clears the nested list so it
        // never shows records from a previous update of this item.
        if(data == null || data.isEmpty()){
            mPooListAdapter.setData(null);
            mNoPoosRecordTv.setVisibility(View.VISIBLE);
        }else{
            mPooListAdapter.setData(data);
            // Visibility is set in both branches, so the no-record text is right whichever branch
            // ran last.
            mNoPoosRecordTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickItem(PooTimeListBean pooTimeListBean, int pos) {

    }

    @Override
    public void onLongClickItem(PooTimeListBean pooTimeListBean, int pos) {

    }

    /**
     * Each created item keeps its own TextView, so a row writes only into the view it bound.
     */
    private class PooListAdapter extends CommonAdapter<PooTimeBean> {

        protected PooListAdapter(List<PooTimeBean> dataList) {
            super(dataList);
        }

        protected PooListAdapter(List<PooTimeBean> dataList, int viewTypeCount) {
            super(dataList, viewTypeCount);
        }

        @Override
        public AdapterItem<PooTimeBean> onCreateItem(int type) {
            return new AdapterItem<PooTimeBean>(){
                private TextView mPooTimeTv;

                @Override
                public int getLayoutResId() {
                    return R.layout.item_poo_time_1;
                }

                @Override
                public void onBindViews(View root) {
                    super.onBindViews(root);
                    mPooTimeTv = (TextView) root.findViewById(R.id.tv_poo_time);
                }

                @Override
                public void onUpdateViews(PooTimeBean pooTimeBean, int position) {
                    super.onUpdateViews(pooTimeBean, position);

                    // A null bean leaves the text view as it was.
                    if(pooTimeBean != null){
                        mPooTimeTv.setText(PetTimeUtils.timeFormat8(pooTimeBean.time));
                    }

                }

                @Override
                public void onClickItem(PooTimeBean pooTimeBean, int pos) {

                }

                @Override
                public void onLongClickItem(PooTimeBean pooTimeBean, int pos) {

                }
            };
        }
    }
}
