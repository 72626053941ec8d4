/*
 * Lists the cities of one province handed in by the caller and returns the tapped city as a
 * ClientLocation. The caller starts it for a result with a ProvinceBean under "province", an
 * optional current location under "defaultClientLocation" and an optional title. onSafeCreate
 * reads these and closes at once when the province or its city list is missing. onSafePostCreate
 * copies the cities into mCityBeans and sets an adapter. Each adapter item builds the result from
 * the province and the tapped city, sets RESULT_OK and finishes.
 */
package dravidor.client.android.hardware.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.CityBean;
import dravidor.client.android.hardware.library.bean.ProvinceBean;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.me.adapteritem.ChoiceCityItem;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 选择城市
 */
public class ChoiceCityActivity extends PetstarActivity {

    private RecyclerView mRecyclerView;
    private ProvinceBean mProvince;
    /**
     * Backs the adapter. It is refilled in onSafePostCreate and cleared in onSafeDestroy.
     */
    private final List<CityBean> mCityBeans = new ArrayList<>();
    /**
     * May be null; the code here only hands it to each list item through getDefaultClient.
     */
    private ClientLocation mDefaultClientLocation;
    private String mTitle;

    /**
     * Both overloads start the screen for a result under requestCode. This one sends no title, so
     * the default title string is used.
     */
    public static void launch(Activity activity, ClientLocation clientLocation, ProvinceBean provinceBean, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(
                    new Intent(activity, ChoiceCityActivity.class)
                            .putExtra("province", provinceBean)
                            .putExtra("defaultClientLocation", clientLocation),
                    requestCode);
        }
    }

    public static void launch(Activity activity, ClientLocation clientLocation, ProvinceBean provinceBean, int requestCode, String title) {
        if (activity != null) {
            activity.startActivityForResult(
                new Intent(activity, ChoiceCityActivity.class)
                    .putExtra("province", provinceBean)
                    .putExtra("defaultClientLocation", clientLocation)
                    .putExtra("title", title),
                requestCode);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_city);
        mDefaultClientLocation = (ClientLocation) getIntent().getSerializableExtra("defaultClientLocation");
        mProvince = (ProvinceBean) getIntent().getSerializableExtra("province");
        mTitle = getIntent().getStringExtra("title");
        // Returns before any view is set up, so initTitleBar and initView never run when the
        // province or its city list is missing.
        if (mProvince == null || mProvince.citys == null) {
            finish();
            return;
        }
        initTitleBar();
        initView();
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.cities_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Cleared before adding, so a repeated call does not list any city twice.
        mCityBeans.clear();
        mCityBeans.addAll(mProvince.citys);
        CitiesAdapter citiesAdapter = new CitiesAdapter(mCityBeans);
        mRecyclerView.setAdapter(citiesAdapter);
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        mCityBeans.clear();
    }

    private void initTitleBar() {
        final TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        // A null or empty title falls back to the default string resource.
        mTitleBar.setTitleView(TextUtils.isEmpty(mTitle) ? PetStringUtil.getString(R.string.pet_text_1471) : mTitle);
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View paramView) {
                finish();
            }

        });
    }

    private class CitiesAdapter extends CommonRcvAdapter<CityBean> {

        protected CitiesAdapter(List<CityBean> beans) {
            super(beans);
        }

        @Override
        public AdapterItem<CityBean> onCreateItem(int type) {
            return new ChoiceCityItem() {
                @Override
                public ClientLocation getDefaultClient() {
                    return mDefaultClientLocation;
                }

                @Override
                public void onClickItem(CityBean city, int position) {
                    super.onClickItem(city, position);
                    // A null city returns early, keeping the screen open with no result set.
                    if (city == null) return;
                    ClientLocation clientLocation = new ClientLocation();
                    // Only ids and names are filled; the position fields of ClientLocation stay at
                    // their defaults.
                    clientLocation.provinceId = mProvince.provinceID;
                    clientLocation.provinceName = mProvince.provinceName;
                    clientLocation.provinceNameUS = mProvince.provinceNameUS;
                    clientLocation.provinceNameTW = mProvince.provinceNameTW;
                    clientLocation.cityId = city.cityID;
                    clientLocation.cityName = city.name;
                    clientLocation.cityNameUS = city.nameUS;
                    clientLocation.cityNameTW = city.nameTW;
                    Intent data = new Intent();
                    data.putExtra("clientLocation", clientLocation);
                    // After RESULT_OK the caller reads the location from the "clientLocation"
                    // extra.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            };
        }
    }
}
