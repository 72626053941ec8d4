/*
 * Lets the user pick a staple food type from a list supplied by the caller and returns the choice
 * as the activity result. launch sends the current type id and the list and starts this screen for
 * a result with REQCODE_TYPE. onSafeCreate copies the list and closes at once if it is null or
 * empty. onSafePostCreate then moves the current type to the top and gives the list to the
 * adapter. Tapping a row returns the chosen bean under selectType with RESULT_OK, while the back
 * button finishes without setting a result.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.decoration.DividerDecoration;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.BowlFoodTypeBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.bowl.adapteritem.BowlFoodTypeItem;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class BowlFoodTypeChoiceActivity extends PetstarActivity {

    private static final String KEY_TYPELIST = "typeList";
    private static final String KEY_TYPEID = "typeId";
    /**
     * The caller matches this code in onActivityResult to recognise the type result.
     */
    public static final int REQCODE_TYPE = 0X22;

    private RecyclerView mRecyclerView;
    private FoodTypeAdapter mAdapter;

    /**
     * -1 means no current type; setFoodTypeList reorders only when the id is zero or more.
     */
    private int mSelectTypeId = -1;

    /**
     * A LinkedList, so the selected entry can be removed while iterating and put back at the head
     * cheaply.
     */
    private LinkedList<BowlFoodTypeBean> mBowlFoodTypeListBeen = new LinkedList<>();

    public static void launch(Activity activity, int selectTypeId, List<BowlFoodTypeBean> list) {
        if (activity != null) {
            Intent intent = new Intent(activity, BowlFoodTypeChoiceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_TYPEID, selectTypeId);
            bundle.putSerializable(KEY_TYPELIST, (Serializable) list);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, REQCODE_TYPE);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_bowl_food_type_choice);

        mSelectTypeId = getIntent().getIntExtra(KEY_TYPEID, -1);
        List<BowlFoodTypeBean> typeBeanList = (List<BowlFoodTypeBean>) getIntent().getSerializableExtra(KEY_TYPELIST);
        if (typeBeanList == null || typeBeanList.isEmpty()) {
            finish();
            return;
        }
        mBowlFoodTypeListBeen.clear();
        mBowlFoodTypeListBeen.addAll(typeBeanList);

        initTitleBar();
        initView();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        setFoodTypeList();
    }

    private void setFoodTypeList() {
        // Example: ids [2, 5, 8] with mSelectTypeId 8 become [8, 2, 5]; an id not in the list
        // leaves the order unchanged. Only the first matching entry is moved.
        if (mSelectTypeId >= 0) {
            BowlFoodTypeBean typeBean = null;
            Iterator<BowlFoodTypeBean> it = mBowlFoodTypeListBeen.iterator();
            while (it.hasNext()) {
                BowlFoodTypeBean bowlFoodTypeBean = it.next();
                if (bowlFoodTypeBean.id == mSelectTypeId) {
                    it.remove();
                    typeBean = bowlFoodTypeBean;
                    break;
                }
            }
            if (typeBean != null) {
                mBowlFoodTypeListBeen.addFirst(typeBean);
            }
        }
        // Runs from onSafePostCreate, after initView has created mAdapter in onSafeCreate; the
        // adapter is empty until this call.
        mAdapter.setData(mBowlFoodTypeListBeen);
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(), ContextCompat.getColor(BaseApplication.app, R.color.cccccc)));
        mAdapter = new FoodTypeAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.staple_food_categories));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    class FoodTypeAdapter extends CommonRcvAdapter<BowlFoodTypeBean> {

        protected FoodTypeAdapter(List<BowlFoodTypeBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<BowlFoodTypeBean> onCreateItem(int viewType) {
            return new BowlFoodTypeItem() {
                @Override
                public int getSelectId() {
                    // Gives each row item the current type id so it can compare it with its own
                    // bean.
                    return mSelectTypeId;
                }

                @Override
                public void onClickItem(BowlFoodTypeBean bowlFoodTypeBean, int position) {
                    super.onClickItem(bowlFoodTypeBean, position);
                    Intent data = new Intent();
                    // The caller reads the chosen bean from the selectType extra.
                    data.putExtra("selectType", bowlFoodTypeBean);
                    setResult(RESULT_OK, data);
                    finish();
                }
            };
        }
    }
}
