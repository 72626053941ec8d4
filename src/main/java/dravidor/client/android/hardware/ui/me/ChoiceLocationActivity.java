/*
 * Lets the user pick a location from a header row showing the device's current location, followed
 * by a province list loaded from ProvinceController. When the caller passes a default location,
 * its province is moved to the top of the list and its matching city to the top of that province's
 * cities. Tapping the header returns the current location directly, tapping a province opens
 * ChoiceCityActivity and forwards its chosen location back, and a row with a null province returns
 * RESULT_UNLIMT. A chosen location always goes back as RESULT_OK under the "clientLocation" extra.
 */
package dravidor.client.android.hardware.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.CityBean;
import dravidor.client.android.hardware.library.bean.ProvinceBean;
import dravidor.client.android.hardware.library.controller.ProvinceController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.module.LocationModule;
import dravidor.client.android.hardware.ui.me.adapteritem.ChoiceLocationHeadItem;
import dravidor.client.android.hardware.ui.me.adapteritem.ChoiceLocationItem;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 选择位置（省市等）.
 */
public class ChoiceLocationActivity extends PetstarActivity {

    /**
     * Result code for a row whose province is null; it differs from RESULT_OK, so the caller can
     * tell "no limit" from a chosen location, and it carries no intent data.
     */
    public static final int RESULT_UNLIMT = 10001;

    /**
     * Request code for ChoiceCityActivity; onSafeActivityResult reacts only to this code.
     */
    private static final int REQUEST_CODE_CHOICE_CITY = 20480;

    /**
     * Latest non-null location delivered to this screen; the header's click listener reads it at
     * click time.
     */
    private ClientLocation mClientLocation;

    /**
     * Caller's location, possibly null; it drives the list reordering and is handed to every row
     * and to ChoiceCityActivity.
     */
    private ClientLocation mDefaultClientLocation;
    /**
     * Single list instance given to the adapter; each province load refills it in place rather
     * than replacing it.
     */
    private final List<ProvinceBean> mProvinceBeans = new ArrayList<ProvinceBean>();

    private String mTitle;
    private boolean hasUnLimit;
    private ChoiceLocationHeadItem mHeadItem;
    private ProvicesAdapter mProvicesAdapter;



    /**
     * Same as the overload below with hasUnLimit false.
     */
    public static void launch(Activity activity, ClientLocation defaultLocation, int requestCode){
        launch(activity, defaultLocation, false, requestCode);
    }

    public static void launch(Activity activity, ClientLocation defaultLocation, boolean hasUnLimit, int requestCode){
        // A null activity launches nothing; the extra keys must match those read in onSafeCreate.
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, ChoiceLocationActivity.class).
                    putExtra("defaultClientLocation", defaultLocation).
                    putExtra("hasUnLimit",hasUnLimit), requestCode);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        // Registered here, before getLocationModule() is called in onSafePostCreate and from the
        // header click.
        registerModule(LocationModule.class);

        setContentView(R.layout.activity_edit_location);
        hasUnLimit = getIntent().getBooleanExtra("hasUnLimit",false);
        // Null when the caller passed no default, which skips the reordering in onSafePostCreate.
        mDefaultClientLocation = (ClientLocation) getIntent().getSerializableExtra("defaultClientLocation");
        initTitleBar();

        initView();
    }

    private void initView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cities_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The header must exist before the adapter is built, because onCreateHeadItem hands back
        // this same instance; a GPS click shows a status text and asks for the location again.
        mHeadItem = new ChoiceLocationHeadItem(getActivity(), recyclerView) {
            @Override
            public void onGpsLocationClick(TextView textView) {
                textView.setText(PetStringUtil.getString(R.string.pet_text_1157));
                getLocationModule().getClientLocation(false,true,true);
            }
        };

        mProvicesAdapter = new ProvicesAdapter(mProvinceBeans);
        recyclerView.setAdapter(mProvicesAdapter);
    }

    @Override
    public void onGetClientLocation(ClientLocation clientLocation, boolean isCache) {
        // isCache is ignored, so cached and fresh locations update the header in the same way.
        refreshLocation(clientLocation);
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        // Every error marks the header as failed; only an IllegalAccessException cause also shows
        // a toast.
        mHeadItem.setLocationFail();
        // 没有权限
        if (e != null && e.getException() instanceof IllegalAccessException) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_324));
        }
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        LocationModule locationModule = getLocationModule();
        // The location request and the province load run side by side, so the header and the list
        // fill in whichever order their results arrive.
        locationModule.getClientLocation(false,true,true);
        ProvinceController.getInstance().getAllProvinces(
                getLoginAccount(), new Listener<LinkedList<ProvinceBean>>() {
                    @Override
                    public void onNext(Controller controller, LinkedList<ProvinceBean> value) {

                        // 如果原来的位置不为空。把位置加载最上面
                        if (mDefaultClientLocation != null) {
                            // Finds the default's province by its name in the account language,
                            // takes it out, then does the same for its city; e.g. [A,B,C] with
                            // default B/b2 and B's cities [b1,b2,b3] ends as [B,A,C] with cities
                            // [b2,b1,b3].
                            ProvinceBean selectProvinceBean = null;
                            CityBean selectCityBean = null;
                            Iterator<ProvinceBean> provinceBeanIterator = value.iterator();
                            boolean isFind = false;

                            for (;provinceBeanIterator.hasNext() && !isFind;) {
                                ProvinceBean province = provinceBeanIterator.next();
                                if (province.getNameByLanguage(getLoginAccount()).equals(mDefaultClientLocation.getProviceNameByLanguage(getLoginAccount()))) {
                                    provinceBeanIterator.remove();
                                    selectProvinceBean = province;
                                    Iterator<CityBean> cityBeanIterator = province.citys.iterator();

                                    for (; cityBeanIterator.hasNext() && !isFind;) {
                                        CityBean city = cityBeanIterator.next();

                                        if (city.getNameByLanguage(getLoginAccount()).equals(mDefaultClientLocation.getCityNameByLanguage(getLoginAccount()))) {
                                            cityBeanIterator.remove();
                                            selectCityBean = city;
                                            isFind = true;
                                        }
                                    }
                                    // Stops after the first matching province even when no city
                                    // matched; that province still moves to the top with its
                                    // cities unchanged.
                                    break;
                                }
                            }

                            // With no matching province the list keeps the controller's order.
                            if (selectProvinceBean != null) {
                                if (selectCityBean != null) {
                                    selectProvinceBean.citys.addFirst(selectCityBean);
                                }
                                value.addFirst(selectProvinceBean);
                            }
                        }

                        // Clearing and refilling keeps the instance the adapter was built with
                        // before setData refreshes it.
                        mProvinceBeans.clear();
                        mProvinceBeans.addAll(value);
                        mProvicesAdapter.setData(mProvinceBeans);
                    }
                });
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();

        // Drops the province data when the screen is destroyed.
        mProvinceBeans.clear();
    }

    private void refreshLocation(ClientLocation clientLocation){
         // A null location leaves the header as it was.
         if (clientLocation != null) {
            mClientLocation = clientLocation;
            mHeadItem.setLocation(mClientLocation);
            // The listener is set again on each update and reads mClientLocation when clicked, so
            // the newest location is the one saved.
            mHeadItem.setLocationOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    save(mClientLocation);
                }
            });
        }
    }

    /**
     * Shared exit for the header click and the city result: returns RESULT_OK with the location
     * and closes.
     */
    private void save(ClientLocation clientLocation){
        Intent intent = new Intent();
        intent.putExtra("clientLocation", clientLocation);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initTitleBar(){
        TitleBar titleBar = (TitleBar)findViewById(R.id.titleBar);

        titleBar.setLeftViewIsBack();
        // Falls back to the default title string while mTitle is null or empty.
        titleBar.setTitleView(TextUtils.isEmpty(mTitle) ? PetStringUtil.getString(R.string.pet_text_14) : mTitle);
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // Other request codes and non-OK results are ignored, leaving this screen open.
        switch (requestCode) {
            case REQUEST_CODE_CHOICE_CITY:
                if(resultCode == RESULT_OK){
                    ClientLocation location = (ClientLocation)data.getSerializableExtra("clientLocation");
                    save(location);
                }
                break;
        }
    }

    /**
     * Province list adapter that always shows the header row first.
     */
    private class ProvicesAdapter extends CommonRcvAdapter<ProvinceBean> {

        protected ProvicesAdapter(List<ProvinceBean> data) {
            super(data);
        }

        @Override
        public boolean hasHeadView() {
            return true;
        }
        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return mHeadItem;
        }

        @Override
        public AdapterItem<ProvinceBean> onCreateItem(int type) {
            // Each row gets the caller's default location for display; a click on a real province
            // goes to city choice and a null one ends with RESULT_UNLIMT.
            ChoiceLocationItem citiesItem = new ChoiceLocationItem() {
                @Override
                public ClientLocation getDefaultClient() {
                    return   mDefaultClientLocation;
                }

                @Override
                public void onClickItem(ProvinceBean item, int position) {
                    // The base handler runs before this screen's navigation.
                    super.onClickItem(item, position);
                    if (item != null) {
                        ChoiceCityActivity.launch(getActivity(), mDefaultClientLocation, item, REQUEST_CODE_CHOICE_CITY);
                    } else {
                        setResult(RESULT_UNLIMT);
                        finish();
                    }
                }
            };
            return citiesItem;
        }

    }
}
