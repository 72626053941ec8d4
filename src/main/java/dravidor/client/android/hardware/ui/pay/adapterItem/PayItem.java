/*
 * Adapter item that shows a PayMethodBean row with the item_pay layout; both click hooks are
 * empty, so tapping or long-pressing a row does nothing here.
 */
package dravidor.client.android.hardware.ui.pay.adapterItem;

import callara.client.android.uilibrary.adapter.item.AdapterItem;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.http.bean.PayMethodBean;

public class PayItem extends AdapterItem<PayMethodBean> {

    @Override
    public int getLayoutResId() {
        return R.layout.item_pay;
    }

    @Override
    public void onClickItem(PayMethodBean model, int index) {

    }

    @Override
    public void onLongClickItem(PayMethodBean model, int index) {

    }
}
