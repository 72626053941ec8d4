/*
 * Hosts HardwareLocationAMapFragment for a list of pets. Either launch overload serializes the
 * list into the PETS extra. onSafeCreate registers LocationModule, closes when the list is null or
 * empty, and otherwise copies the list into the fragment's arguments before committing the
 * fragment into content_view. Back presses are passed to the fragment first.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.module.LocationModule;

public class HardwareLocationActivity extends PetstarActivity {

    public static final String PETS = "pets";
    private Bundle mBundle;
    private final List<PetBean> mAllPetList = new ArrayList<>();
    private HardwareLocationAMapFragment mAmapFragment;

    public static void launch(Context context, List<PetBean> pets){
        if (context != null) {
            Intent intent = new Intent(context, HardwareLocationActivity.class);
            intent.putExtra(PETS, (Serializable) pets);
            // A non-Activity context has no task to join, so FLAG_ACTIVITY_NEW_TASK is needed for
            // startActivity to succeed.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    public static void launch(Activity activity, List<PetBean> pets) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, HardwareLocationActivity.class).putExtra(PETS, (Serializable) pets));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        registerModule(LocationModule.class);
        setContentView(R.layout.activity_location_pet);
        // The cast is unchecked and relies on launch having stored a List of PetBean under PETS.
        final List<PetBean> petList = (List<PetBean>) getIntent().getSerializableExtra(PETS);
        if (petList == null || petList.isEmpty()){
            finish();
            return;
        }
        mAllPetList.addAll(petList);
        init();
    }

    private void init(){
        mBundle = new Bundle();
        // mAllPetList is an ArrayList, so the Serializable cast holds, and it is stored under the
        // same PETS key as the intent extra.
        mBundle.putSerializable(PETS, (Serializable) mAllPetList);
        initFragment();
    }

    private void initFragment(){
        mAmapFragment = HardwareLocationAMapFragment.newInstance();
        mAmapFragment.setArguments(mBundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_view, mAmapFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (mAmapFragment != null){
            // The fragment is notified but cannot stop the back press, because super.onBackPressed
            // still runs afterwards.
            mAmapFragment.onBackPressed();
        }
        super.onBackPressed();
    }
}
