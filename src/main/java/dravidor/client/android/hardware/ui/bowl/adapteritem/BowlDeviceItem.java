/*
 * Renders one BowlInfo row in a list adapter: onBindViews looks up the row's text, image and
 * divider views once, and onUpdateViews fills them each time an item is bound. Every row gets the
 * same default bowl image and the same bind_sure label, and only the name changes, falling back to
 * the id when the name is empty.
 */
package dravidor.client.android.hardware.ui.bowl.adapteritem;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlInfo;

public class BowlDeviceItem extends AdapterItem<BowlInfo> {
    /**
     * Kept only to resolve the label string in onUpdateViews.
     */
    Context mContext;
    TextView more;
    FrescoImageView petIcon;
    TextView petName;
    View line;

    public BowlDeviceItem(Context context) {
        this.mContext = context;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_bowl_device;
    }

    @Override
    public void onClickItem(BowlInfo model, int position) {

    }

    @Override
    public void onLongClickItem(BowlInfo model, int position) {

    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        // onBindViews must run before onUpdateViews, which writes into these fields without null
        // checks.
        more = (TextView) root.findViewById(R.id.more);
        petIcon = (FrescoImageView) root.findViewById(R.id.pet_icon);
        petName = (TextView) root.findViewById(R.id.name);
        line = root.findViewById(R.id.line);
    }

    @Override
    public void onUpdateViews(BowlInfo model, int position) {
        // the superclass receives the stored item field, not the new argument
        super.onUpdateViews(this.model, position);
        LogUtils.e("onUpdateViews : "+(model != null ? model.name : null));
        // The icon and label are set before the null check, so a null model still gets the default
        // image and label.
        petIcon.setImageURI(UriUtils.newWithResourceId(R.drawable.ic_default_bowl));
        more.setText(mContext.getString(R.string.bind_sure));

        if (model != null) {
            // An empty name shows the id instead; for example, name "" and id "A1" displays "A1".
            petName.setText(StringUtils.isEmpty(model.name) ? model.id : model.name);
        }
    }
}
