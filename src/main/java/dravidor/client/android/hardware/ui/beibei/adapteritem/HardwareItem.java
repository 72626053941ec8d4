/*
 * Row of a pet list that renders one PetBean: its icon, its name and the device state.
 * onUpdateViews picks one of four states from deviceInfo.onlineStatus. For that state it sets the
 * state text with its colour and drawable, the battery icon, the "more" text and an overlay image.
 * Because rows are recycled, each branch sets every view it uses instead of relying on defaults.
 * Subclasses decide through isLineVisible whether the divider line shows.
 */
package dravidor.client.android.hardware.ui.beibei.adapteritem;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public abstract class HardwareItem extends AdapterItem<PetBean> {

    View line;
    TextView more;
    FrescoImageView petIcon;
    TextView petName;
    TextView stateText;
    ImageView powerState;
    View offlineView;

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        offlineView = root.findViewById(R.id.offline_view);
        more = (TextView) root.findViewById(R.id.more);
        petIcon = (FrescoImageView) root.findViewById(R.id.pet_icon);
        petName = (TextView) root.findViewById(R.id.name);
        stateText = (TextView) root.findViewById(R.id.state_text);
        powerState = (ImageView) root.findViewById(R.id.power_state);
        line = root.findViewById(R.id.line);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.hardware_list_item;
    }

    @Override
    public void onUpdateViews(PetBean model, int position) {
        super.onUpdateViews(model, position);

        petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl((model.icon))));
        petName.setText(model.name);

        // onlineStatus: 1 online, 2 offline, 3 unbound, anything else out of service
        if (model.deviceInfo == null || model.deviceInfo.onlineStatus == 3) {
            // A missing deviceInfo is shown the same way as an unbound device; the null test must
            // come first because every other branch reads deviceInfo.
            stateText.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c999999));
            stateText.setText(PetStringUtil.getString(R.string.pet_text_318));
            stateText.setCompoundDrawables(null, null, null, null);
            powerState.setVisibility(View.GONE);
            more.setText(PetStringUtil.getString(R.string.pet_text_1463));
            // The overlay image differs by state: unbound uses its own icon, while offline and
            // out-of-service share the offline icon.
            offlineView.setBackgroundResource(R.drawable.hardware_unbound_icon);
            offlineView.setVisibility(View.VISIBLE);
        } else {

            // Online is the only state that shows the battery icon and hides the overlay.
            if (model.deviceInfo.onlineStatus == 1) {
                more.setText("");
                offlineView.setVisibility(View.GONE);
                stateText.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c999999));
                stateText.setText(PetStringUtil.getString(R.string.pet_text_104));
                stateText.setCompoundDrawables(null, null, null, null);
                setPowerIcon(model.deviceInfo.electricity);
                more.setOnClickListener(null);
            } else if (model.deviceInfo.onlineStatus == 2) {
                more.setText("");
                stateText.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c999999));
                stateText.setText(PetStringUtil.getString(R.string.pet_text_1028));
                stateText.setCompoundDrawables(null, null, null, null);
                powerState.setVisibility(View.GONE);
                offlineView.setBackgroundResource(R.drawable.hardware_offline_icon);
                offlineView.setVisibility(View.VISIBLE);
                more.setOnClickListener(null);
            } else {
                // Any status other than 1, 2 or 3 lands here: red text with a warning drawable on
                // its right, and a recharge prompt in "more".
                stateText.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.f2473d));
                stateText.setText(PetStringUtil.getString(R.string.has_been_dowm));
                Drawable noData = ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_no_data_tip);
                // setCompoundDrawables draws with the drawable's current bounds, so they are set
                // to its intrinsic size first; without this the drawable would have empty bounds
                // and would not appear.
                noData.setBounds(0, 0, noData.getIntrinsicWidth(), noData.getIntrinsicHeight());
                stateText.setCompoundDrawables(null, null, noData, null);
                powerState.setVisibility(View.GONE);
                more.setText(PetStringUtil.getString(R.string.recharge));
                offlineView.setBackgroundResource(R.drawable.hardware_offline_icon);
                offlineView.setVisibility(View.VISIBLE);
            }
        }
        // Set after the state branches for every row, so a recycled row never keeps the previous
        // row's divider setting.
        line.setVisibility(isLineVisible() ? View.VISIBLE : View.GONE);
    }

    public abstract boolean isLineVisible();

    /**
     * Maps a battery percentage to one of five icons in steps of 20. For example, 55 fails the
     * first two tests and stops at power <= 60, giving location_power_icon3; 0 or negative values
     * get icon1. A value above 100 matches no branch, so the view stays visible with its previous
     * image.
     */
    private void setPowerIcon(int power) {
        powerState.setVisibility(View.VISIBLE);
        if(power <= 20) {
            powerState.setImageResource(R.drawable.location_power_icon1);
        } else if (power <= 40) {
            powerState.setImageResource(R.drawable.location_power_icon2);
        } else if (power <= 60) {
            powerState.setImageResource(R.drawable.location_power_icon3);
        } else if (power <= 80) {
            powerState.setImageResource(R.drawable.location_power_icon4);
        } else if (power <= 100) {
            powerState.setImageResource(R.drawable.location_power_icon5);
        }
    }

    @Override
    public void onClickItem(PetBean model, int position) {

    }

    @Override
    public void onLongClickItem(PetBean model, int position) {

    }
}
