/*
 * List row for a city in a location chooser: it shows the city's name in the login account's
 * language. When a subclass supplies a default location whose localized city name equals this
 * row's name, the row is marked with a fixed label text. Matching is by localized name string, not
 * by any id. Clicks and long clicks are left empty.
 */
package dravidor.client.android.hardware.ui.me.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterItem;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.CityBean;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public abstract class ChoiceCityItem extends AdapterItem<CityBean> {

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
    public void onUpdateViews(CityBean model, int position) {
        super.onUpdateViews(model, position);
        Account account = AccountManager.getInstance().getLoginAccount();
        // With no default location only the name is set; mPointTv is not changed in this branch.
        if (getDefaultClient() == null) {
            mNameTv.setText(model.getNameByLanguage(account));
        }else{
            mNameTv.setText(model.getNameByLanguage(account));
            // equals is called on the model's name, so that name must be non-null here. For
            // example, when the row name and the default city name are both the same string, the
            // label text is shown; otherwise it is cleared.
            if(model.getNameByLanguage(account).equals(getDefaultClient().getCityNameByLanguage(account))){
                mPointTv.setText(PetStringUtil.getString(R.string.pet_text_806));
            }else{
                mPointTv.setText("");
            }
        }

        // Removes all compound drawables from the label on every bind, whichever branch ran.
        mPointTv.setCompoundDrawables(null, null, null, null);

    }

    @Override
    public void onClickItem(CityBean itemModel, int position) {

    }

    @Override
    public void onLongClickItem(CityBean itemModel, int position) {

    }

    /**
     * Supplied by the subclass and may return null; it is called up to twice per bind.
     */
    public abstract ClientLocation getDefaultClient();

}
