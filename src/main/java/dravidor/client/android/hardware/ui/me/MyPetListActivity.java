/*
 * Shows the logged-in account's pets in a list fragment, either as a plain list or in a choose
 * mode that a caller starts for a result. onSafeCreate reads the mode and the preselected pet id
 * from the intent, sets up the title bar and adds the fragment. onSafePostCreate then requests the
 * pets through PetController and registers on the common event bus. The fragment's data is
 * replaced by the cached result, by the fresh result, by the account's stored pets on error, and
 * again on every AccountPetInfoChangeEvent. onSafeRelease undoes the registration and cancels the
 * request.
 */
package dravidor.client.android.hardware.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.AccountPetInfoChangeEvent;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.pet.me.MyPetListFragment;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class MyPetListActivity extends PetstarActivity {
    /**
     * Intent extra keys: ISCHOOSE turns on choose mode and PETID carries the pet to preselect in
     * it.
     */
    public static final String ISCHOOSE = "is_choose";
    public static final String PETID = "pet_id";
    public static final String RESULT_NAME_FROM_CHOOSE = "result_from_choose";
    private MyPetListFragment mPetListFragment;
    private Controller mGetUserPetsController;
    /**
     * Pet preselected in choose mode; stays 0 when the extra is absent.
     */
    private long mDefaultChoicePetId;
    private boolean mIsChoose;


    /**
     * Started for a result, so the caller can receive it under requestCode; a null activity means
     * nothing is launched.
     */
    public static void launchToChoice(Activity activity,long petId, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, MyPetListActivity.class).putExtra(ISCHOOSE, true).putExtra(PETID, petId), requestCode);
        }
    }

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MyPetListActivity.class));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        // Without an intent the defaults hold: list mode, pet id 0.
        if (getIntent() != null){
            mIsChoose = getIntent().getBooleanExtra(ISCHOOSE,false);
            mDefaultChoicePetId =getIntent().getLongExtra(PETID,0);
        }
        setContentView(R.layout.activity_me_pets);
        // Must follow setContentView, because it looks up the title bar view, and follow the
        // extras read, because the title depends on mIsChoose.
        initTitleBar();

        //我的宠物
        if (!mIsChoose){
            mPetListFragment = MyPetListFragment.newMyPetsInstance();
        }else {//选择宠物
            mPetListFragment = MyPetListFragment.newMyPetsInstance(mIsChoose,mDefaultChoicePetId);
        }

        // commitAllowingStateLoss commits even after state was saved instead of throwing, at the
        // cost of the transaction not being kept in saved state.
        getSupportFragmentManager().beginTransaction().add(R.id.pets_framelayout, mPetListFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Runs after the fragment exists, since every callback of the request writes into
        // mPetListFragment.
        getUserPets();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    private void getUserPets() {
        // Cancels any earlier request so that only one is in flight and an older result cannot
        // overwrite a newer one.
        cancelController(mGetUserPetsController);
        mGetUserPetsController = PetController.getInstance().getUserPets(getLoginAccount(),
                true, getLoginAccount().getUid(),
                new Listener<PetListBean>() {

                    @Override
                    public void onCacheComplete(Controller controller, PetListBean result) {
                        super.onCacheComplete(controller, result);

                        mPetListFragment.setData(result.pets);
                    }

                    @Override
                    public void onNext(Controller controller,PetListBean result) {
                        super.onNext(controller,result);

                        mPetListFragment.setData(result.pets);
                    }


                    // On failure the list falls back to the pets already held by the login
                    // account, and the error detail is shown as a toast.
                    @Override
                    public void onError(Controller controller,ClientException error) {
                        super.onError(controller,error);

                        mPetListFragment.setData(getLoginAccount().getPets());
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        if (mIsChoose){
            titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_746));
        }else {
            titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_1246));
        }
        titleBar.setRightViewIsGone();
        // The back button just finishes, without setting any result.
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Pairs with the register in onSafePostCreate so the bus stops delivering to this
        // activity. The request is cancelled so its callbacks no longer reach the fragment.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        cancelController(mGetUserPetsController);
    }

    /**
     * Delivered on the main thread because it updates the fragment. It reloads from the account's
     * stored pets rather than the network.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        if (mPetListFragment != null){
            Account account = getLoginAccount();
            mPetListFragment.setData(account.getPets());
        }
    }

}
