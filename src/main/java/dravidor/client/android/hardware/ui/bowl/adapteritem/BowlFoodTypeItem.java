/*
 * Abstract list row for one food type that reuses the item_bowl_food_brand layout: the type name
 * goes in one text view and a selected mark in the other.
 */
package dravidor.client.android.hardware.ui.bowl.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterItem;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlFoodTypeBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public abstract class BowlFoodTypeItem extends AdapterItem<BowlFoodTypeBean> {

    private TextView mName;
    private TextView mPoint;

    public BowlFoodTypeItem() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_bowl_food_brand;
    }

    @Override
    public void onClickItem(BowlFoodTypeBean bowlFoodBrandBean, int i) {

    }

    @Override
    public void onLongClickItem(BowlFoodTypeBean bowlFoodBrandBean, int i) {

    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mName = (TextView) root.findViewById(R.id.name);
        mPoint = (TextView) root.findViewById(R.id.point);

    }

    @Override
    public void onSetViews() {
        super.onSetViews();

    }

    @Override
    public void onUpdateViews(BowlFoodTypeBean model, int position) {
        super.onUpdateViews(model, position);
        // A negative getSelectId clears the mark on every row; otherwise only position 0 shows it,
        // so getSelectId 0 marks row 0 and leaves row 3 blank, whichever type either row holds.
        if (getSelectId() < 0) {
            mPoint.setText("");
        } else {
            if (position == 0) {
                mPoint.setText(PetStringUtil.getString(R.string.selected));
            } else {
                mPoint.setText("");
            }
        }
        // model.name is read without a null check, so model must not be null here.
        mName.setText(model.name);

    }

    public abstract int getSelectId();
}
