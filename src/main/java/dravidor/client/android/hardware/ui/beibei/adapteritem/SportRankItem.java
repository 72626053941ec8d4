/*
 * Row of a step-ranking list that renders one StepRankBean: pet icon, name, step count and rank.
 * The top three ranks show a medal drawable instead of a number. Rows whose pet uid matches the
 * logged-in account get a red rank number and a red circular border on the icon. The views are
 * looked up in onSetViews and must exist before onUpdateViews reads them.
 */
package dravidor.client.android.hardware.ui.beibei.adapteritem;

import android.graphics.Color;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;

import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.StepRankBean;

public class SportRankItem extends AdapterItem<StepRankBean> {

    FrescoImageView petIcon;
    TextView rankIcon;
    TextView petName;
    TextView score;

    StepRankBean mStepRankBean;

    @Override
    public int getLayoutResId() {
        return R.layout.pet_rank_item_layout;
    }


    @Override
    public void onSetViews() {
        super.onSetViews();
        petIcon = (FrescoImageView) root.findViewById(R.id.pet_icon);
        rankIcon = (TextView) root.findViewById(R.id.rank_icon_tv);
        petName = (TextView) root.findViewById(R.id.name);
        score = (TextView) root.findViewById(R.id.score);
    }

    @Override
    public void onUpdateViews(StepRankBean model, int position) {
        super.onUpdateViews(model, position);

        petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl((model.pet.icon))));
        petName.setText(model.pet.name);
        score.setText(String.valueOf(model.step));
        // Cleared first so a recycled row that showed a number does not keep it next to a medal.
        rankIcon.setText("");

        if (model.rank == 1) {
            rankIcon.setCompoundDrawablesWithIntrinsicBounds(
                    root.getContext().getResources().getDrawable(R.drawable.medals_first), null,null,null);
        } else if (model.rank == 2) {
            rankIcon.setCompoundDrawablesWithIntrinsicBounds(
                    root.getContext().getResources().getDrawable(R.drawable.medals_second), null,null,null);
        } else if (model.rank == 3) {
            rankIcon.setCompoundDrawablesWithIntrinsicBounds(
                    root.getContext().getResources().getDrawable(R.drawable.medals_third), null,null,null);
        } else {
            // Ranks other than 1 to 3, including 0 or negative values, show the number with no
            // medal; red marks the current user's pet and grey marks everyone else's.
            rankIcon.setCompoundDrawablesWithIntrinsicBounds(null, null,null,null);
            rankIcon.setText(String.valueOf(model.rank));
            rankIcon.setTextColor(AccountManager.getInstance().getLoginAccount().getUid() == model.pet.uid ? Color.parseColor("#f2473d") : Color.parseColor("#999999") );
        }

        GenericDraweeHierarchy hierarchy = petIcon.getHierarchy();
        RoundingParams roundingParams = hierarchy.getRoundingParams();
        // The same uid comparison decides the border: 3 wide and red for the user's own pet, and
        // width 0 otherwise so no border is drawn.
        if (AccountManager.getInstance().getLoginAccount().getUid() == model.pet.uid) {
            roundingParams.setBorder(Color.parseColor("#f2473d"), 3);
        } else {
            roundingParams.setBorder(R.color.ffffff, 0);
        }
        roundingParams.setRoundAsCircle(true);
        // Setting the params back on the hierarchy applies the changed border and circle shape.
        petIcon.getHierarchy().setRoundingParams(roundingParams);
    }

    @Override
    public void onClickItem(StepRankBean model, int position) {

    }

    @Override
    public void onLongClickItem(StepRankBean model, int position) {

    }
}
