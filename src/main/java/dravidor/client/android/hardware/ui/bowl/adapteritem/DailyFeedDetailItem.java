/*
 * Abstract list row for one day's feed record: it shows the formatted time, the consumption and a
 * select box that the subclass can hide through isShowSelectBox. The box image follows the model's
 * hasSelect flag.
 */
package dravidor.client.android.hardware.ui.bowl.adapteritem;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.TimeUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlDailyInfoBean;

public abstract class DailyFeedDetailItem extends AdapterItem<BowlDailyInfoBean> {
    private TextView mDateTv;
    private TextView mConsumptionTv;
    private ImageView mSelectIv;

    @Override
    public int getLayoutResId() {
        return R.layout.item_daily_feed_detail;
    }

    @Override
    public void onClickItem(BowlDailyInfoBean bowlDailyInfoBean, int i) {

    }

    @Override
    public void onLongClickItem(BowlDailyInfoBean bowlDailyInfoBean, int i) {

    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mDateTv = (TextView) root.findViewById(R.id.date_tv);
        mConsumptionTv = (TextView) root.findViewById(R.id.consumption_tv);
        mSelectIv = (ImageView) root.findViewById(R.id.select_iv);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
    }

    @Override
    public void onUpdateViews(BowlDailyInfoBean model, int position) {
        super.onUpdateViews(model, position);
        // A null model skips every update, so the views keep their previous content.
        if (model != null) {
            // model.time is formatted by TimeUtils.formatTime, and consumption is shown as a plain
            // number.
            mDateTv.setText(TimeUtils.formatTime(model.time));
            mConsumptionTv.setText(String.valueOf(model.consumption));
            // isShowSelectBox is asked on every bind, so changing its answer takes effect on the
            // next rebind of each row.
            if (isShowSelectBox()) {
                mSelectIv.setVisibility(View.VISIBLE);
            } else {
                mSelectIv.setVisibility(View.GONE);
            }

            // hasSelect picks the checked or empty box image whether or not the box is visible.
            if (model.hasSelect) {
                mSelectIv.setImageResource(R.drawable.ic_select_box_select);
            } else {
                mSelectIv.setImageResource(R.drawable.ic_select_box);
            }
        }
    }

    public abstract boolean isShowSelectBox();

}
