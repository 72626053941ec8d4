/*
 * Shows the foods of one race in a list loaded through PetController after the activity is
 * created, and turns a tap on a row into a second request for that food's full record, which ends
 * the activity. Both requests are stored in mLastController, so only one runs at a time and a tap
 * or release cancels whichever is still pending. The adapter is built in onSafeCreate before any
 * request starts, because the list listener writes straight into it.
 */
package dravidor.client.android.hardware.ui.pet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.decoration.DividerDecoration;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;

import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.PetFoodBean;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.GetPetFoodListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * Lists the foods for one race. A tap loads that food's detail and returns it to the caller as
 * "result" with RESULT_OK.
 */
public class PetFoodListActivity extends PetstarActivity {

    private PetFoodAdapter mAdapter;
    /**
     * Holds the request now in flight, either the list load or a detail load; it is replaced by
     * choiceFood and cancelled there and in onSafeRelease.
     */
    private Controller mLastController;
    private int mRaceId;

    /**
     * A null activity starts nothing; raceId travels as the "raceId" extra that onSafeCreate reads
     * back.
     */
    public static void launchForChoice(Activity activity, int raceId, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PetFoodListActivity.class).putExtra("raceId", raceId),
                    requestCode);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_bowl_food_brand_choice);
        // A missing extra gives 0, which is still passed to getPetFoodList as it is.
        mRaceId = getIntent().getIntExtra("raceId", 0);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.choice_pet_food));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), ContextCompat.getColor(BaseApplication.app, R.color.cccccc)));
        // The adapter starts empty; rows appear only when the list request's onNext calls setData.
        mAdapter = new PetFoodAdapter(null);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // No earlier request exists at this point, so nothing is cancelled before the list load is
        // stored in mLastController.
        mLastController = PetController.getInstance().getPetFoodList(getLoginAccount(), true, mRaceId, new Listener<GetPetFoodListBean>() {
            @Override
            public void onNext(Controller controller, GetPetFoodListBean result) {
                // A null result passes null to setData rather than failing on result.foods.
                mAdapter.setData(result == null ? null : result.foods);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // An error only shows a toast; the list keeps whatever it held before.
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    private void choiceFood(PetFoodBean petFoodBean) {
        // Cancelling first means only the latest tap can return: tapping row A and then row B
        // quickly cancels A's detail load, so B's record becomes the result. It also cancels a
        // list load that is still running.
        cancelController(mLastController);
        mLastController = PetController.getInstance().getPetFoodDetail(getLoginAccount(), petFoodBean.id, new Listener<PetFoodBean>() {
            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.data_requesting), true);
            }

            @Override
            public void onNext(Controller controller, PetFoodBean result) {
                getDialogModule().dismissDialog();
                // The returned value is the detail object from this request, not the list row that
                // was tapped.
                setResult(RESULT_OK, new Intent().putExtra("result", result));
                finish();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // The dialog is closed on failure too, and the activity stays open so another food
                // can be picked.
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // A request still pending when the activity is released is cancelled, and any progress
        // dialog it opened is closed.
        cancelController(mLastController);
        getDialogModule().dismissDialog();
    }

    /**
     * Each row shows the food's name, and its brand in the view with id point.
     */
    private class PetFoodAdapter extends CommonRcvAdapter<PetFoodBean> {

        PetFoodAdapter(List<PetFoodBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<PetFoodBean> onCreateItem(int viewType) {
            // Each item finds its two TextViews once in onBindViews and reuses them in
            // onUpdateViews for every row it is bound to.
            return new AdapterItem<PetFoodBean>() {
                private TextView mName;
                private TextView mBrand;

                @Override
                public int getLayoutResId() {
                    return R.layout.item_bowl_food_brand;
                }

                @Override
                public void onBindViews(View root) {
                    super.onBindViews(root);
                    mName = (TextView) root.findViewById(R.id.name);
                    mBrand = (TextView) root.findViewById(R.id.point);
                }

                @Override
                public void onUpdateViews(PetFoodBean model, int position) {
                    super.onUpdateViews(model, position);
                    mName.setText(model.name);
                    mBrand.setText(model.brand);
                }

                @Override
                public void onClickItem(PetFoodBean model, int position) {
                    // Only the bean's id is used by choiceFood to fetch the full record.
                    choiceFood(model);
                }

                // A long press does nothing.
                @Override
                public void onLongClickItem(PetFoodBean model, int position) {
                }
            };
        }
    }
}
