/*
 * Opens the history track screen for a list of pets passed in the intent, hosting
 * HardwareTrackAMapFragment as its only content. The list is copied into mAllPetList, wrapped
 * again in a Bundle under the same PETS key and handed to the fragment as its arguments. An absent
 * or empty list closes the screen at once. Activity results are passed on to the fragment.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;

/**
 * 历史轨迹
 */
public class HardwareTrackActivity extends PetstarActivity{

    public static final String PETS = "pets";

    public static final int REQUEST_CALENDAR = 0x01;
    private HardwareTrackAMapFragment mAmapFragment;

    public static void launch(Activity activity, List<PetBean> pets) {
        if (activity != null) {
            // The cast needs a Serializable list such as ArrayList, otherwise it throws
            // ClassCastException; a null activity starts nothing.
            activity.startActivity(new Intent(activity, HardwareTrackActivity.class).putExtra(PETS, (Serializable) pets));
        }
    }

    private Bundle mBundle;

    private final List<PetBean> mAllPetList = new ArrayList<PetBean>();

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_track);

        List<PetBean> petList = (List<PetBean>) getIntent().getSerializableExtra(PETS);

        // Without pets the fragment is never created, so mAmapFragment stays null.
        if (petList != null && !petList.isEmpty()) {
            mAllPetList.addAll(petList);
            init();
        } else {
            finish();
        }
    }

    private void init() {
        mBundle = new Bundle();
        mBundle.putSerializable(PETS, (Serializable) mAllPetList);
        initFragment();
    }

    /**
     * 添加默认的Fragment
     */
    private void initFragment() {
        mAmapFragment = HardwareTrackAMapFragment.newInstance();
        mAmapFragment.setArguments(mBundle);
        // commitAllowingStateLoss lets the commit go through even after state was saved, at the
        // cost that it may be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_view, mAmapFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        if (mAmapFragment != null) {
            mAmapFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}
