/*
 * Lists the pets from the launching PetListBean. Tapping a pet opens UnBindBowlActivity when it
 * has a bowl with a status other than 3, and BindBowlActivity otherwise. The whole list is passed
 * on so the bind screen can hide bowls already taken. The screen registers on the common event bus
 * after creation and unregisters on release. A BowlBindStatusChangeEvent, which is posted when a
 * bind succeeds, finishes it, so one successful bind closes both the bind screen and this list.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.event.bowl.BowlBindStatusChangeEvent;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.bowl.adapteritem.BowlPetItem;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * Lists the pets so one can be picked for binding or unbinding a bowl; closes when a bowl bind
 * status change event arrives.
 */
public class BowlChoosePetListActivity extends PetstarActivity {

    private PetListAdapter mAdapter;
    /**
     * Supplies the pets shown here and is passed whole to BindBowlActivity.
     */
    private PetListBean mPetListBean;

    public static void launch(Activity activity, PetListBean petListBean) {
        if (activity != null) {
            Intent intent = new Intent(activity, BowlChoosePetListActivity.class);
            intent.putExtra("petListBean", petListBean);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_liuliu_choose_pet_list);
        mPetListBean = (PetListBean) getIntent().getSerializableExtra("petListBean");
        // A missing or empty pet list ends the screen at once, before the title bar or list is set
        // up.
        if (mPetListBean == null || mPetListBean.pets == null || mPetListBean.pets.isEmpty()) {
            finish();
            return;
        }
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_746));
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewIsBack();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The rows are the bean's pets in their list order.
        mAdapter = new PetListAdapter(mPetListBean.pets);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Registered here and unregistered in onSafeRelease, so events only reach a screen that
        // has been created.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    private class PetListAdapter extends CommonRcvAdapter<PetBean> {

        PetListAdapter(List<PetBean> list) {
            super(list);
        }

        @Override
        public AdapterItem<PetBean> onCreateItem(int viewType) {
            return new BowlPetItem(BowlChoosePetListActivity.this) {

                @Override
                public boolean isLineVisible() {
                    // Hides the divider on the last row; with 3 pets, rows 0 and 1 show it and row
                    // 2 does not.
                    return position != mAdapter.getItemCount() - 1;
                }

                @Override
                public void onClickItem(PetBean model, int position) {
                    super.onClickItem(model, position);
                    // Falls back to the adapter's row when the item passes no model.
                    if (model == null) {
                        model = PetListAdapter.this.getData().get(position);
                    }
                    // Same rule as BowlMainActivity: no bowl or status 3 means unbound.
                    if (model.bowlInfo != null && model.bowlInfo.onlineStatus != 3) {
                        // A pet whose bowl has any status other than 3 goes to unbinding.
                        UnBindBowlActivity.launch(BowlChoosePetListActivity.this, model);
                    } else {
                        // The pet list is passed so the scan can skip bowls bound to other pets.
                        BindBowlActivity.launch(BowlChoosePetListActivity.this, model, mPetListBean);
                    }
                }
            };
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BowlBindStatusChangeEvent event) {
        finish();
    }
}
