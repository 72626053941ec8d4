/*
 * First step of a breed picker: loads the race list for the logged-in account, shows each race's
 * icon and name in a ListView, and on a tap opens either PetBreedChoiceTwoActivity or
 * PetBreedChoiceThreeActivity for that race, depending on the showHot extra. When either child
 * returns RESULT_OK, its data Intent is handed back unchanged to whoever launched this screen,
 * which then closes. The race list lives in mPetRaceBeans; the request callback fills it and the
 * inner adapter reads it. The pending request is kept in mLastController so a reload or finish()
 * can cancel it.
 */
package dravidor.client.android.hardware.ui.pet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.java.UriUtils;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetRaceBean;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.GetPetRacesBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class PetBreedChoiceOneActivity extends PetstarActivity {
    /**
     * Request codes that tell the results of the two child pickers apart in onSafeActivityResult.
     */
    private static final int REQUEST_CODE_CHOICE_TWO = 32769;
    private static final int REQUEST_CODE_CHOICE_THREE = 32770;

    /**
     * Backing list for BreedsRecyclerAdapter; each successful load clears and refills it, and
     * destroy clears it again.
     */
    private final List<PetRaceBean> mPetRaceBeans = new ArrayList<PetRaceBean>();

    private LayoutInflater mLayoutInflater;
    private ListView mRecyclerView;
    /**
     * Pending race request, cancelled before a reload and when the screen finishes.
     */
    private Controller mLastController;
    private TitleBar mTitleBar;
    private BreedsRecyclerAdapter mBreedsRecyclerAdapter;

    /**
     * Starts the picker with showHot false, so a tapped race goes straight to the breed list in
     * PetBreedChoiceThreeActivity.
     */
    public static void launch(Activity activity, int requestCode) {
        launch(activity, requestCode, false);
    }

    /**
     * Does nothing when activity is null; the caller receives this screen's result under
     * requestCode.
     */
    public static void launch(Activity activity, int requestCode, boolean showHot) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PetBreedChoiceOneActivity.class)
                .putExtra("showHot", showHot), requestCode);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_breed_choice_one);

        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        mRecyclerView = (ListView) findViewById(R.id.breed_recycler_view);
        mRecyclerView.setDividerHeight(0); // 分割线高为0
        mBreedsRecyclerAdapter = new BreedsRecyclerAdapter();
        mRecyclerView.setAdapter(mBreedsRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem returns the PetRaceBean at that row, so the cast holds.
                PetRaceBean petRaceBean = (PetRaceBean) parent.getAdapter().getItem(position);
                // The default true applies only if the extra is absent; both launch overloads
                // always set it.
                if (getIntent().getBooleanExtra("showHot", true)) {
                    PetBreedChoiceTwoActivity.launch(getActivity(), REQUEST_CODE_CHOICE_TWO, petRaceBean.id,
                        petRaceBean.name);
                }
                else {
                    // Skips the middle step: the breed list opens with no entry for the whole race
                    // (isShowAllItem false) and isShowOtherItem true.
                    PetBreedChoiceThreeActivity.launch(getActivity(), REQUEST_CODE_CHOICE_THREE, petRaceBean.id,
                        petRaceBean.name, false, true);
                }
            }
        });
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Loading starts after creation, once the adapter and views from onSafeCreate exist for
        // the callback to fill.
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // Drops the pending race request once the screen is closing.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        mPetRaceBeans.clear();
    }

    private void initData() {
        // Drops any earlier request before starting a new one.
        cancelController(mLastController);
        mLastController = PetController.getInstance().getPetRaces(getLoginAccount(), new Listener<GetPetRacesBean>() {

            @Override
            public void onNext(Controller controller, GetPetRacesBean result) {
                // Each response replaces the whole list rather than appending to it; when races is
                // null the list is left empty.
                mPetRaceBeans.clear();
                if (result.races != null) {
                    mPetRaceBeans.addAll(result.races);
                    mBreedsRecyclerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // Errors only show a toast; the list keeps whatever it already held.
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_649));
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // A successful pick from either child is passed straight up with the same data Intent; a
        // child that ends without RESULT_OK leaves this screen open so another race can be chosen.
        if (requestCode == REQUEST_CODE_CHOICE_TWO && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        else if (requestCode == REQUEST_CODE_CHOICE_THREE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * ListView adapter over mPetRaceBeans; each position maps directly to a list index.
     */
    private class BreedsRecyclerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPetRaceBeans.size();
        }

        @Override
        public PetRaceBean getItem(int position) {
            return mPetRaceBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BreedViewHolder holder = null;
            // View recycling: a new row is inflated only when no convertView is offered, and its
            // BreedViewHolder is kept in the view tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.pet_breed_choice_one_list_item, null);
                holder = new BreedViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (BreedViewHolder) convertView.getTag();
            }
            PetRaceBean petRaceBean = mPetRaceBeans.get(position);
            // Loads the race icon through the WebP 160 URL helper.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(petRaceBean.icon)));
            holder.name.setText(petRaceBean.name);
            return convertView;
        }
    }

    /**
     * Caches the icon and name views of one pet_breed_choice_one_list_item row.
     */
    private class BreedViewHolder {
        public FrescoImageView icon;
        public TextView name;

        public BreedViewHolder(View view) {
            this.icon = (FrescoImageView) view.findViewById(R.id.icon);
            this.name = (TextView) view.findViewById(R.id.name);
        }
    }
}
