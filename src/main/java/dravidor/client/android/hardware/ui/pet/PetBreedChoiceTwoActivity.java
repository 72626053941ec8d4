/*
 * Lists one race's popular breeds, fetched from PetController after creation, above a fixed footer
 * row. raceId and name come in the launch intent, and an id of zero or less closes the screen. A
 * listed breed is returned at once. The footer hands off to the full list and forwards whatever
 * that screen returns with RESULT_OK. The fetch is tracked in mLastController and cancelled on a
 * new fetch or on release.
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
import dravidor.client.android.hardware.library.bean.PetBreedBean;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.GetHotPetBreedsBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * Second breed step: the popular breeds of one race, with a footer row that opens the full A-Z
 * list (PetBreedChoiceThreeActivity). Both paths return RESULT_OK with the PetBreedBean as
 * "result".
 */
public class PetBreedChoiceTwoActivity extends PetstarActivity {
    /**
     * Request code for the full-list screen, matched in onSafeActivityResult.
     */
    private static final int REQUEST_CODE_CHOICE_THREE = 32771;

    /**
     * Shared by the adapter and the click handler; only the hot-breeds response fills it.
     */
    private final List<PetBreedBean> mPetBreedBeans = new ArrayList<PetBreedBean>();
    private HotBreedsAdapter mAdapter;
    private Controller mLastController;
    private int mRaceId;
    private String mRaceName;

    /**
     * requestCode belongs to the caller, and the chosen breed comes back under it.
     */
    public static void launch(Activity activity, int requestCode, int raceId, String name) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PetBreedChoiceTwoActivity.class)
                    .putExtra("raceId", raceId)
                    .putExtra("name", name), requestCode);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mRaceId = getIntent().getIntExtra("raceId", 0);
        mRaceName = getIntent().getStringExtra("name");
        // 0 is also the value used when the extra is missing.
        if (mRaceId <= 0) {
            finish();
            return;
        }
        // Reuses the first breed step's layout.
        setContentView(R.layout.activity_pet_breed_choice_one);
        initTitleBar();

        ListView listView = (ListView) findViewById(R.id.breed_recycler_view);
        listView.setDividerHeight(0);
        // The footer uses the breed row layout with only its name set.
        View moreView = LayoutInflater.from(this).inflate(R.layout.pet_breed_list_item, listView, false);
        ((TextView) moreView.findViewById(R.id.name)).setText(PetStringUtil.getString(R.string.more_breeds));
        listView.addFooterView(moreView);
        mAdapter = new HotBreedsAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer comes after all adapter rows, so its position equals the list size.
                // Example: with 5 breeds, positions 0 to 4 return a breed and 5 opens the full
                // list.
                if (position < mPetBreedBeans.size()) {
                    setResult(RESULT_OK, new Intent().putExtra("result", mPetBreedBeans.get(position)));
                    finish();
                } else {
                    // Footer: the full list with its "other" row, as PetBreedChoiceOneActivity
                    // opens it without showHot.
                    PetBreedChoiceThreeActivity.launch(getActivity(), REQUEST_CODE_CHOICE_THREE, mRaceId, mRaceName,
                            false, true);
                }
            }
        });
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        cancelController(mLastController);
        // Any earlier request is cancelled first, so only one response fills the list.
        mLastController = PetController.getInstance().getHotPetBreeds(getLoginAccount(), true, mRaceId,
                new Listener<GetHotPetBreedsBean>() {
                    @Override
                    public void onNext(Controller controller, GetHotPetBreedsBean result) {
                        // Clears and then adds, so a repeated response replaces the list instead
                        // of appending to it.
                        mPetBreedBeans.clear();
                        // A null result or breed list leaves the list empty, with only the footer
                        // showing.
                        if (result != null && result.breeds != null) {
                            mPetBreedBeans.addAll(result.breeds);
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        // On error only a message is shown, and the footer still leads to the full
                        // list.
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        cancelController(mLastController);
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        // The race name is placed into the title format string.
        titleBar.setTitleView(String.format(PetStringUtil.getString(R.string.bread_format), mRaceName));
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
        // Only an OK result is forwarded; a cancelled full list leaves this screen open for
        // another choice.
        if (requestCode == REQUEST_CODE_CHOICE_THREE && resultCode == Activity.RESULT_OK) {
            // The full-list screen's data is passed on as is, not rebuilt.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Reads the shared mPetBreedBeans list. The ListView adds the footer around it, so positions
     * here never include the footer.
     */
    private class HotBreedsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPetBreedBeans.size();
        }

        @Override
        public PetBreedBean getItem(int position) {
            return mPetBreedBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.pet_breed_list_item, parent, false);
            }
            PetBreedBean petBreedBean = mPetBreedBeans.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(petBreedBean.name);
            ((FrescoImageView) convertView.findViewById(R.id.icon))
                    .setImageURI(UriUtils.parseUri(ImageDisplayer.getS60PicUrl(petBreedBean.icon)));
            return convertView;
        }
    }
}
