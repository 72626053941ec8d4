/*
 * Lists the account's pets so the user can pick one for device binding or unbinding. The list
 * arrives as an intent extra, and a missing or empty list closes the screen at once. Each row
 * click opens LiuliuUnBindActivity or LiuliuBindActivity, passing the full list on to the bind
 * screen. While alive, the activity is registered on the common event bus and finishes when a
 * LiuliuBindStatusChangeEvent arrives.
 */
package dravidor.client.android.hardware.ui.liuliu;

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
import dravidor.client.android.hardware.library.event.liuliu.LiuliuBindStatusChangeEvent;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.liuliu.adapteritem.LiuliuPetItem;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LiuliuChoosePetListActivity extends PetstarActivity {

    private RecyclerView mRecyclerView;

    private TitleBar mTitleBar;
    private PetListAdapter mAdapter;

    private PetListBean mPetListBean;

    /**
     * Does nothing when activity is null.
     */
    public static void launch(Activity activity, PetListBean petListBean) {
        if (activity != null) {
            Intent intent = new Intent(activity, LiuliuChoosePetListActivity.class);
            intent.putExtra("petListBean", petListBean);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_liuliu_choose_pet_list);

        mPetListBean = (PetListBean) getIntent().getSerializableExtra("petListBean");
        if (mPetListBean == null || mPetListBean.pets == null || mPetListBean.pets.isEmpty()) {
            finish();
            return;
        }
        initTitleBar();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter shows the same pet list that bind clicks pass on to LiuliuBindActivity.
        mAdapter = new PetListAdapter(mPetListBean.pets);
        mRecyclerView.setAdapter(mAdapter);
    }


    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_746));
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Registration here pairs with the unregister in onSafeRelease; onEventMainThread only
        // receives events in between.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    private class PetListAdapter extends CommonRcvAdapter<PetBean> {

        public PetListAdapter(List<PetBean> list) {
            super(list);
        }

        @Override
        public AdapterItem<PetBean> onCreateItem(int i) {
            return new LiuliuPetItem() {

                @Override
                public void onUpdateViews(PetBean shareBean, int position) {
                    super.onUpdateViews(shareBean, position);
                }

                @Override
                public boolean isLineVisible() {
                    // Hides the divider on the last row; with three pets only position 2 gets no
                    // line.
                    return position != mAdapter.getItemCount() - 1;
                }

                @Override
                public void onClickItem(PetBean model, int position) {
                    super.onClickItem(model, position);
                    // Falls back to the adapter's item at this position when the callback gives no
                    // model.
                    if (model == null) {
                        model = PetListAdapter.this.getData().get(position);
                    }

                    //已有流流且状态不为3时进入解绑页面，否则进入绑定页面
                    if (model.liuliuInfo != null && model.liuliuInfo.onlineStatus != 3) {
                        LiuliuUnBindActivity.launch(LiuliuChoosePetListActivity.this, model);
                    } else {
                        // The bind screen gets the whole list so it can skip devices other pets
                        // already hold.
                        LiuliuBindActivity.launch(LiuliuChoosePetListActivity.this, model, mPetListBean);
                    }
                }
            };
        }
    }

    /**
     * LiuliuBindDetailActivity.exit posts this event after a successful bind; MAIN delivery makes
     * finish run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LiuliuBindStatusChangeEvent event) {
        //收到流流绑定状态变化的通知，关闭当前页面
        finish();
    }
}
