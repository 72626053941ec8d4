/*
 * One column of the daily poo chart: it is bound to the day's start time and draws the subclass's
 * chart value, a day label and a today mark. Width is fixed at a tenth of the screen.
 */
package dravidor.client.android.hardware.ui.liuliu.adapteritem;

import android.view.View;
import android.view.ViewGroup;

import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.java.DateUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.ui.bowl.view.SimpleChartBean;
import dravidor.client.android.hardware.ui.liuliu.view.PooItemView;

/**
 * One day's column of the poo count chart; the model is the day's start in milliseconds and the
 * subclass supplies its count.
 */
public abstract class PooItem extends AdapterItem<Long> {
    /**
     * Found in onBindViews and reused on every update of this item.
     */
    private PooItemView mPooItemView;

    @Override
    public int getLayoutResId() {
        return R.layout.item_poo_chart;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mPooItemView = (PooItemView) root.findViewById(R.id.poo_item_view);
        // Ten columns fill the screen width, as in LineChartItem.
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        lp.width = ScreenUtils.getScreenWidth(root.getContext()) / 10;
        root.setLayoutParams(lp);
    }

    @Override
    public void onUpdateViews(Long model, int position) {
        super.onUpdateViews(model, position);
        SimpleChartBean bean = getChartBean();
        // A missing value draws as "0" at zero percent.
        if (bean != null) {
            mPooItemView.setValue(bean.value, bean.percent);
        } else {
            mPooItemView.setValue("0", 0);
        }
        // The label is whatever TimeUtils.getDay returns for the column's timestamp.
        mPooItemView.setDay(String.valueOf(TimeUtils.getDay(getModel())));
        // Today is judged against the device clock, not server time.
        mPooItemView.setIsToday(DateUtils.isSameDay(System.currentTimeMillis(), getModel()));
        mPooItemView.invalidate();
    }

    /**
     * Taps and long presses on a column do nothing.
     */
    @Override
    public void onClickItem(Long model, int position) {
    }

    @Override
    public void onLongClickItem(Long model, int position) {
    }

    public abstract SimpleChartBean getChartBean();
}
