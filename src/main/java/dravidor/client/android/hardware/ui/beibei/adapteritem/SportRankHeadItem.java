/*
 * Header of a step-ranking list showing one pet's icon, name, rank and step score. The values come
 * from four abstract getters that onUpdateViews reads each time it runs, so the subclass supplies
 * current data instead of a model object. The two constructors let it attach to either a
 * RecyclerView or a ListView.
 */
package dravidor.client.android.hardware.ui.beibei.adapteritem;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.R;

public abstract class SportRankHeadItem extends AdapterHeadItem {

    FrescoImageView petIcon;
    TextView petName;
    TextView rank;
    TextView score;

    public SportRankHeadItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    public SportRankHeadItem(Activity activity, ListView listView) {
        super(activity, listView);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.pet_rank_header_layout;
    }


    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        petIcon = (FrescoImageView) root.findViewById(R.id.pet_icon);
        petName = (TextView) root.findViewById(R.id.name);
        rank = (TextView) root.findViewById(R.id.rank);
        score = (TextView) root.findViewById(R.id.score);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
    }

    @Override
    public void onUpdateViews() {
        super.onUpdateViews();
        petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl((getPetIcon()))));
        petName.setText(getName());
        // The rank is a long and is converted with String.valueOf, while the step value is already
        // a String and is shown as given.
        rank.setText(String.valueOf(getSportRank()));
        score.setText(getSportStep());
    }

    public abstract String getPetIcon();
    public abstract String getName();
    public abstract long getSportRank();
    public abstract String getSportStep();
}
