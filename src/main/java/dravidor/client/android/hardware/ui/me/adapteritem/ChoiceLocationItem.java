/*
 * List row for a province in a location chooser; its text comes from the login account's language.
 * Position 0 is special: its divider is hidden. When the subclass supplies a default location, row
 * 0 shows that location's province and city with a fixed label instead of the model's own name.
 * Every other row shows the model's localized name with an empty label. Clicks and long clicks are
 * left empty.
 */
package dravidor.client.android.hardware.ui.me.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterItem;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.ProvinceBean;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public abstract class ChoiceLocationItem extends AdapterItem<ProvinceBean> {

    private View mDivider;
    private TextView mNameTv;
    private TextView mPointTv;

    @Override
    public int getLayoutResId() {
        return R.layout.space_edit_location_list_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mDivider = root.findViewById(R.id.divider);
        mNameTv = (TextView) root.findViewById(R.id.name);
        mPointTv = (TextView) root.findViewById(R.id.point);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();

    }

    @Override
    public void onUpdateViews(ProvinceBean model, int position) {
        super.onUpdateViews(model, position);

        // Visibility is set in both branches because rows are reused, so a recycled first row does
        // not keep a hidden divider.
        if (position == 0) {
            mDivider.setVisibility(View.GONE);
        } else {
            mDivider.setVisibility(View.VISIBLE);
        }

        // With no default location every row, including row 0, shows its own province name and an
        // empty label.
        if (getDefaultClient() == null) {
            mNameTv.setText(model.getNameByLanguage(AccountManager.getInstance().getLoginAccount()));
            mPointTv.setText("");
        } else {
            if (position == 0) {
                // Row 0 ignores its model and shows the default location, e.g. province "P" and
                // city "C" give "P C"; the names are joined without any empty-name check.
                mNameTv.setText(getDefaultClient().getProviceNameByLanguage(AccountManager.getInstance().getLoginAccount())+" "+getDefaultClient().getCityNameByLanguage(AccountManager.getInstance().getLoginAccount()));
                mPointTv.setText(PetStringUtil.getString(R.string.pet_text_806));
            } else {
                mNameTv.setText(model.getNameByLanguage(AccountManager.getInstance().getLoginAccount()));
                mPointTv.setText("");
            }
        }

    }

    @Override
    public void onClickItem(ProvinceBean itemModel, int position) {

    }

    @Override
    public void onLongClickItem(ProvinceBean itemModel, int position) {

    }

    /**
     * Supplied by the subclass and may return null; it is called several times per bind of row 0.
     */
    public abstract ClientLocation getDefaultClient();

}
