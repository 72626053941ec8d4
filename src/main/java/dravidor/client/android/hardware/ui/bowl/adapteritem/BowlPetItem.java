/*
 * Abstract list row for one pet and the bowl it may be bound to: it shows the pet's icon and name,
 * a state text, an action text and an overlay on the image, plus a divider that the subclass shows
 * or hides through isLineVisible. The state text, action text and overlay depend on whether the
 * pet has a bowlInfo and on its onlineStatus.
 */
package dravidor.client.android.hardware.ui.bowl.adapteritem;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public abstract class BowlPetItem extends AdapterItem<PetBean> {

    Context mContext;
    public TextView more;
    public FrescoImageView petIcon;
    public TextView petName;
    private View line;
    public TextView stateText;
    public View imgOverLayout;


    public BowlPetItem(Context context) {
        this.mContext = context;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_bowl_pet;
    }


    @Override
    public void onClickItem(PetBean model, int position) {

    }

    @Override
    public void onLongClickItem(PetBean model, int position) {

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
    public void onUpdateViews(PetBean model, int position) {
        // the superclass receives the stored item field, not the new argument
        super.onUpdateViews(this.model, position);
        // The icon URL passes through ImageDisplayer.getWebP160PicUrl before it is parsed into a
        // Uri; model and model.icon are read without null checks.
        petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(model.icon)));
        petName.setText(model.name);
        line.setVisibility(isLineVisible() ? View.VISIBLE : View.GONE);

        // A pet with no bowlInfo looks the same as onlineStatus 3: state pet_text_318, action
        // pet_text_1463 and the overlay visible. Status 2 shows the bound text, clears the action
        // and hides the overlay.
        if (model.bowlInfo != null) {
            // Any other onlineStatus changes none of these three views, so they keep what the row
            // last displayed.
            if (model.bowlInfo.onlineStatus == 3) {
                stateText.setText(PetStringUtil.getString(R.string.pet_text_318));
                more.setText(PetStringUtil.getString(R.string.pet_text_1463));
                imgOverLayout.setVisibility(View.VISIBLE);
            } else if (model.bowlInfo.onlineStatus == 2) {
                more.setText("");
                stateText.setText(PetStringUtil.getString(R.string.bound));
                imgOverLayout.setVisibility(View.GONE);
            }
        } else {
            stateText.setText(PetStringUtil.getString(R.string.pet_text_318));
            more.setText(PetStringUtil.getString(R.string.pet_text_1463));
            imgOverLayout.setVisibility(View.VISIBLE);
        }

    }

    public abstract boolean isLineVisible();

}
