/*
 * Row item for a pet list. It shows the pet's icon, name, an optional divider and a state text.
 * onUpdateViews picks the state from model.liuliuInfo.onlineStatus. A null info or status 3 shows
 * the pet_text_318 state, the pet_text_1463 label and the overlay. Status 2 shows the bound state,
 * an empty label and no overlay. The subclass decides the divider through isLineVisible.
 */
package dravidor.client.android.hardware.ui.liuliu.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public abstract class LiuliuPetItem extends AdapterItem<PetBean> {
    public FrescoImageView petIcon;
    public TextView petName;
    private View line;
    public View imgOverLayout;
    public TextView stateText;
    public TextView more;

    @Override
    public int getLayoutResId() {
        return R.layout.item_liuliu_pet;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        more = (TextView) root.findViewById(R.id.more);
        petIcon = (FrescoImageView) root.findViewById(R.id.pet_icon);
        petName = (TextView) root.findViewById(R.id.name);
        stateText = (TextView) root.findViewById(R.id.state_text);
        imgOverLayout = root.findViewById(R.id.img_over);
        line = root.findViewById(R.id.line);
    }


    @Override
    public void onSetViews() {
        super.onSetViews();
    }

    @Override
    public void onUpdateViews(PetBean model, int position) {
        super.onUpdateViews(model, position);
        // The icon Uri comes from ImageDisplayer's WebP 160 variant of model.icon.
        petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(model.icon)));
        petName.setText(model.name);
        line.setVisibility(isLineVisible() ? View.VISIBLE : View.GONE);
        // The null check comes first, so the onlineStatus read at the next branch always has an
        // info object.
        if (model.liuliuInfo == null || model.liuliuInfo.onlineStatus == 3) {
            stateText.setText(PetStringUtil.getString(R.string.pet_text_318));
            more.setText(PetStringUtil.getString(R.string.pet_text_1463));
            imgOverLayout.setVisibility(View.VISIBLE);
        } else if (model.liuliuInfo.onlineStatus == 2) {
            more.setText("");
            stateText.setText(PetStringUtil.getString(R.string.bound));
            imgOverLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClickItem(PetBean model, int position) {

    }

    @Override
    public void onLongClickItem(PetBean model, int position) {

    }

    /**
     * Read on every bind to set the divider to VISIBLE or GONE.
     */
    public abstract boolean isLineVisible();
}
