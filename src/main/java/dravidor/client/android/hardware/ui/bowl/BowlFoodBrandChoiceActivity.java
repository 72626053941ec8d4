/*
 * Lets the user pick a food brand from a list supplied by the caller and returns the choice as the
 * activity result. launch sends the current brand id and the list and starts this screen for a
 * result with REQCODE_BRAND. onSafeCreate copies the list and closes at once if it is null or
 * empty. Once the views exist, onSafePostCreate moves the current brand to the top and gives the
 * list to the adapter. Tapping a row returns the chosen bean with RESULT_OK, while the back button
 * finishes without setting a result.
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
import dravidor.client.android.hardware.library.bean.BowlFoodBrandBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.bowl.adapteritem.BowlFoodBrandItem;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class BowlFoodBrandChoiceActivity extends PetstarActivity {
    private static final String KEY_BRANDID = "brandId";
    private static final String KEY_BRANDLIST = "brandList";
    /**
     * The caller matches this code in onActivityResult to recognise the brand result.
     */
    public static final int REQCODE_BRAND = 0X11;

    private RecyclerView mRecyclerView;
    private FoodBrandAdapter mAdapter;

    /**
     * -1 means no current brand; setFoodBrandList reorders only when the id is zero or more.
     */
    private int mSelectBrandId = -1;

    /**
     * A LinkedList, so the selected entry can be removed while iterating and put back at the head
     * cheaply.
     */
    private LinkedList<BowlFoodBrandBean> mBowlFoodBrandListBeen = new LinkedList<>();

    public static void launch(Activity activity, int brandId, List<BowlFoodBrandBean> hBowlBrandBeanList) {
        if (activity != null) {
            Intent intent = new Intent(activity, BowlFoodBrandChoiceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_BRANDID, brandId);
            bundle.putSerializable(KEY_BRANDLIST, (Serializable) hBowlBrandBeanList);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, REQCODE_BRAND);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_bowl_food_brand_choice);

        mSelectBrandId = getIntent().getIntExtra(KEY_BRANDID, -1);
        List<BowlFoodBrandBean> brandBeanList = (List<BowlFoodBrandBean>) getIntent().getSerializableExtra(KEY_BRANDLIST);
        if (brandBeanList == null || brandBeanList.isEmpty()) {
            finish();
            return;
        }
        mBowlFoodBrandListBeen.clear();
        mBowlFoodBrandListBeen.addAll(brandBeanList);

        initTitleBar();
        initView();
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_1449));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(), ContextCompat.getColor(BaseApplication.app, R.color.cccccc)));
        // Starts with no data; setFoodBrandList fills it in onSafePostCreate, after the list has
        // been reordered.
        mAdapter = new FoodBrandAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        setFoodBrandList();
    }

    class FoodBrandAdapter extends CommonRcvAdapter<BowlFoodBrandBean> {

        protected FoodBrandAdapter(List<BowlFoodBrandBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<BowlFoodBrandBean> onCreateItem(int viewType) {
            return new BowlFoodBrandItem() {
                @Override
                public int getSelectId() {
                    // Gives each row item the current brand id so it can compare it with its own
                    // bean.
                    return mSelectBrandId;
                }

                @Override
                public void onClickItem(BowlFoodBrandBean bowlFoodBrandBean, int position) {
                    super.onClickItem(bowlFoodBrandBean, position);
                    Intent data = new Intent();
                    // The caller reads the chosen bean from the selectBrand extra.
                    data.putExtra("selectBrand", bowlFoodBrandBean);
                    setResult(RESULT_OK, data);
                    finish();
                }
            };
        }
    }

    private void setFoodBrandList() {
        // Example: ids [3, 7, 9] with mSelectBrandId 7 become [7, 3, 9]; if 7 is absent the order
        // stays the same. The loop stops at the first match, so only one entry moves even if ids
        // repeat.
        if (mSelectBrandId >= 0) {
            BowlFoodBrandBean brandBean = null;
            Iterator<BowlFoodBrandBean> it = mBowlFoodBrandListBeen.iterator();
            while (it.hasNext()) {
                BowlFoodBrandBean bowlFoodBrandBean = it.next();
                if (bowlFoodBrandBean.id == mSelectBrandId) {
                    it.remove();
                    brandBean = bowlFoodBrandBean;
                    break;
                }
            }
            if (brandBean != null) {
                mBowlFoodBrandListBeen.addFirst(brandBean);
            }
        }
        mAdapter.setData(mBowlFoodBrandListBeen);
    }

}
