/*
 * Shows the user's pets in a RecyclerView and works in one of two modes set by the factory
 * arguments. In choose mode, a tapped pet is handed back to the hosting activity as its result
 * under result_from_choose, and the activity finishes. Otherwise a tap opens EditPetInfoActivity
 * for that pet's id. A footer row is always present and launches AddPetActivity for a result, and
 * onSafeActivityResult returns a newly added pet the same way a tapped one is returned in choose
 * mode. The list starts empty and is filled only through setData, which needs onSafeViewCreated to
 * have created the adapter first.
 */
package dravidor.client.android.hardware.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.decoration.DividerDecoration;
import callara.client.android.uilibrary.utils.OnClickListener;

import java.util.List;

import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.StatisticsController;
import dravidor.client.android.hardware.library.statistics.CommonStatistics;
import dravidor.client.android.hardware.ui.pet.adapteritem.AddPetItem;
import dravidor.client.android.hardware.ui.pet.adapteritem.EmptyPetItem;
import dravidor.client.android.hardware.ui.pet.adapteritem.PetItem;

public class MyPetListFragment extends PetstarFragment {
    private RecyclerView mRecyclerView;

    private PetsRecyclerAdapter mPetsRecyclerAdapter;

    /**
     * True when a tap should return the pet to the caller. It stays false when the fragment has no
     * arguments, as with the no-argument factory.
     */
    private boolean mIsChoose;

    /**
     * Pet id handed to each PetItem through getChoosePetId. It is 0 when no arguments were given.
     */
    private long mDefaultChoicePetId;

    /**
     * Request code shared by both footer launches of AddPetActivity and by the check in
     * onSafeActivityResult, which ignores any other code.
     */
    private final static int REQUEST_CODE_CHOICE_PET = 30585;

    public static MyPetListFragment newMyPetsInstance(boolean chooseMode, long defaultChoicePetId){
        MyPetListFragment petListFragment = new MyPetListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_choose", chooseMode);
        bundle.putLong("pet_id",defaultChoicePetId);
        petListFragment.setArguments(bundle);
        return petListFragment;
    }

    /**
     * Creates a fragment without arguments, which leaves it in browse mode, where taps open the
     * pet's edit screen.
     */
    public static MyPetListFragment newMyPetsInstance(){
        MyPetListFragment petListFragment = new MyPetListFragment();
        return petListFragment;
    }

    @Override
    public View onSafeCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_pet_list, null);
    }

    @Override
    public void onSafeViewCreated(View view, Bundle savedInstanceState) {
        super.onSafeViewCreated(view, savedInstanceState);
        if(getArguments() != null){
            mIsChoose = getArguments().getBoolean("is_choose");
            mDefaultChoicePetId = getArguments().getLong("pet_id");
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.pets_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Dividers between rows are drawn in the given ARGB colour. The item animator is removed
        // so rows change without animation.
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(), 0xFFCCCCCC));
        mRecyclerView.setItemAnimator(null);
        // The adapter starts with no data, and rows appear once setData is called.
        mPetsRecyclerAdapter = new PetsRecyclerAdapter(null);
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);
    }

    public void setData(List<PetBean> petBeanList) {
        mPetsRecyclerAdapter.setData(petBeanList);
    }

    @Override
    public void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // A pet just added from here is returned right away, but only in choose mode.
        if(requestCode == REQUEST_CODE_CHOICE_PET && resultCode == Activity.RESULT_OK){
            PetBean bean = (PetBean) data.getSerializableExtra("result");
            if(bean != null && mIsChoose){
                // The pet comes back under the key result and is passed on under
                // result_from_choose, the key onClickItem also uses. The caller therefore reads
                // one key whichever way the pet was chosen.
                Intent intent = new Intent();
                intent.putExtra("result_from_choose", bean);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    private class PetsRecyclerAdapter extends CommonRcvAdapter<PetBean> {

        protected PetsRecyclerAdapter(List<PetBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<PetBean> onCreateItem(int type) {
            // Every row uses a PetItem whose choose mode and preselected id come from this
            // fragment's fields, read whenever the item asks for them.
            return new PetItem() {

                @Override
                public boolean isChooseMode() {
                    return mIsChoose;
                }

                @Override
                public long getChoosePetId() {
                    return mDefaultChoicePetId;
                }

                @Override
                public void onClickItem(PetBean model, int position) {
                    if(mIsChoose){
                        Intent intent = new Intent();
                        intent.putExtra("result_from_choose", model);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }else {
                        EditPetInfoActivity.launch(getActivity(), model.id);
                    }
                }
            };
        }

        @Override
        public boolean hasFootView() {
            // Always true, so the list shows a footer even when it holds no pets.
            return true;
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            // The footer type depends on the data at the moment the footer is created. An empty
            // list in choose mode gets the empty-state item, and every other case gets the add-pet
            // item. Both start AddPetActivity with the same request code and report the same
            // statistics event.
            if(mIsChoose && isDataEmpty()){
                return new EmptyPetItem(getActivity(), mRecyclerView){
                    @Override
                    public void onBindViews(View root) {
                        super.onBindViews(root);
                        root.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                AddPetActivity.launchForResult(MyPetListFragment.this, REQUEST_CODE_CHOICE_PET);
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10006056));
                            }
                        });
                    }
                };
            }else {
                return new AddPetItem(getActivity(), mRecyclerView) {
                    @Override
                    public void onBindViews(View root) {
                        super.onBindViews(root);
                        root.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10006056));
                                AddPetActivity.launchForResult(MyPetListFragment.this, REQUEST_CODE_CHOICE_PET);
                            }
                        });
                    }
                };
            }
        }
    }
}
