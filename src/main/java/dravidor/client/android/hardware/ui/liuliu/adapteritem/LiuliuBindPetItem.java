/*
 * Binds one LiuliuInfo into a list row from item_liuliu_bind_pet: onBindViews looks up the icon
 * and name views once, and onUpdateViews writes the name for each position; clicks and long clicks
 * do nothing.
 */
package dravidor.client.android.hardware.ui.liuliu.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.widget.FrescoImageView;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.LiuliuInfo;

public class LiuliuBindPetItem extends AdapterItem<LiuliuInfo> {
    private FrescoImageView mLiuliuIcon;
    private TextView mLiuliuName;

    @Override
    public int getLayoutResId() {
        return R.layout.item_liuliu_bind_pet;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mLiuliuIcon = (FrescoImageView) root.findViewById(R.id.iv_liuliu_icon);
        mLiuliuName = (TextView) root.findViewById(R.id.tv_liuliu_name);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();

    }

    @Override
    public void onUpdateViews(LiuliuInfo liuliuInfo, int position) {
        super.onUpdateViews(liuliuInfo, position);
        // liuliuInfo must be non-null here; its name is shown as given.
        mLiuliuName.setText(liuliuInfo.name);

    }

    @Override
    public void onClickItem(LiuliuInfo liuliuInfo, int pos) {

    }

    @Override
    public void onLongClickItem(LiuliuInfo liuliuInfo, int pos) {

    }
}
