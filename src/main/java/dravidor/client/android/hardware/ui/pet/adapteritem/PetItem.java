/*
 * Renders one PetBean as a list row. onBindViews finds the child views once and caps the name
 * width, then onUpdateViews fills them from the model on every bind, including when a recycled row
 * is reused. Subclasses decide through isChooseMode and getChoosePetId whether the right icon
 * marks the selected pet or shows a fixed pointer on every row.
 */
package dravidor.client.android.hardware.ui.pet.adapteritem;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;

public abstract class PetItem extends AdapterItem<PetBean> {
    public PetItem() {
        super();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.pet_list_item;
    }

    /**
     * These stay null until onBindViews runs, so onUpdateViews relies on binding happening first.
     */
    public FrescoImageView icon;
    public TextView name;
    public TextView age;
    public RoundLetterView type;
    public ImageView rightIcon;

    @Override
    public void onBindViews(View view) {
        super.onBindViews(view);
        icon = (FrescoImageView) view.findViewById(R.id.icon);
        name = (TextView) view.findViewById(R.id.nickname);
        age = (TextView) view.findViewById(R.id.age);
        type = (RoundLetterView) view.findViewById(R.id.type);
        rightIcon = (ImageView) view.findViewById(R.id.right_point_icon);

        // The cap is the screen width minus 140dp; on a 1080px screen where dp2px gives 420px, the
        // name can be at most 660px wide.
        int productNameMaxWidth = ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140.0F);
        name.setMaxWidth(productNameMaxWidth);
    }

    @Override
    public void onUpdateViews(PetBean model, int position) {
        super.onUpdateViews(model, position);

        String imageUrl = model.icon;
        // Only values starting with "http" become the 160 WebP URL; empty strings and local paths
        // are parsed unchanged.
        if (!TextUtils.isEmpty(imageUrl) && imageUrl.indexOf("http") == 0) {
            imageUrl = ImageDisplayer.getWebP160PicUrl(imageUrl);
        }
        icon.setImageURI(UriUtils.parseUri(imageUrl));
        name.setText(model.name);

        ViewUtils.setRightDrawable(name, (model.isBoy() ?
                R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl));
        age.setText(PetTimeUtils.getPetAge(model.birthday));
        // When breed is null, the breed label is cleared so a recycled row does not keep the
        // previous pet's breed.
        if (model.breed != null) {
            type.setTitleText(model.breed.name);
            // Transparent is passed as the fallback for when the breed color cannot be parsed.
            type.setBackgroundColor(Helper.parseColor(model.breed.color, 0x00000000));
            type.setTitleColor(Helper.parseColor(model.breed.color, 0x00000000));
        } else {
            type.setTitleText("");
            type.setBackgroundColor(0x00000000);
            type.setTitleColor(0x00000000);
        }

        // Both hooks are read on each bind, so a changed selection shows once rows are bound
        // again; rows whose id does not match drop the icon with GONE.
        if (isChooseMode()) {
            if (getChoosePetId() == model.id) {
                rightIcon.setVisibility(View.VISIBLE);
                rightIcon.setBackgroundResource(R.drawable.space_gender_check_light);
            } else {
                rightIcon.setVisibility(View.GONE);
            }
        } else {
            // Outside choose mode every row gets the pointer icon and is made visible again,
            // undoing a GONE left by an earlier choose-mode bind.
            rightIcon.setVisibility(View.VISIBLE);
            rightIcon.setBackgroundResource(R.drawable.icon_point_newpaget);
        }
    }

    public abstract boolean isChooseMode();

    public abstract long getChoosePetId();

    @Override
    public void onClickItem(PetBean model, int position) {
    }

    @Override
    public void onLongClickItem(PetBean model, int position) {
    }
}
