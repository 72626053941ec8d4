/*
 * Abstract list row for one food brand: it shows the brand name and, in a second text view, a
 * selected mark. The mark appears only on the row at position 0, and only when the subclass's
 * getSelectId is zero or more; a negative id clears it on every row.
 */
package dravidor.client.android.hardware.ui.bowl.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterItem;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlFoodBrandBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public abstract class BowlFoodBrandItem extends AdapterItem<BowlFoodBrandBean> {

    private TextView mName;
    private TextView mPoint;

    public BowlFoodBrandItem() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_bowl_food_brand;
    }

    @Override
    public void onClickItem(BowlFoodBrandBean bowlFoodBrandBean, int i) {

    }

    @Override
    public void onLongClickItem(BowlFoodBrandBean bowlFoodBrandBean, int i) {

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
    public void onUpdateViews(BowlFoodBrandBean model, int position) {
        super.onUpdateViews(model, position);
        // The mark is tied to position, not to the model: with getSelectId 5, row 0 shows the mark
        // whatever brand it holds, and rows 1 onward are blank.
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
