/*
 * Hosts either a Bluetooth walk screen or an electric fence map screen for one chosen pet, with a
 * pet picker that slides in from the title bar. Pets come from the launching intent; when none are
 * passed, onSafeCheckData requests the device pet list and keeps only pets whose device online
 * status is not 3. The mode read from the intent decides which fragment switchFragment attaches,
 * and refreshInitData restores the last pet chosen for that mode before choosePet shows it and
 * hands it to the active fragment. The picker is a GridView backed by the shared mAllPetList,
 * moved with translationY animations, with a background view that closes it on tap. Leaving goes
 * either through a confirm dialog that stops the walk, the scan and the service, or through a
 * background path that checks GPS or Bluetooth first and starts the service when a walk or scan is
 * running.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.generic.RoundingParams;

import callara.client.android.exception.ClientException;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.java.UriUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.HardwarePreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.service.BeiBeiHardwareService;
import dravidor.client.android.hardware.ui.beibei.manager.HardwareManager;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 蓝牙散步+电子围栏界面
 * 
 */
@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class HardwareWalkActivity extends PetstarActivity {

    // 当前模式，蓝牙散步
    public final static int MODE_BLUE_WALK = 0x22;

    // 当前模式，电子栏杆
    public final static int MODE_ELECTRIC_FENCE = 0x11;

    /**
     * Intent extra key for an int mode; onSafeCreate replaces any value other than MODE_BLUE_WALK
     * or MODE_ELECTRIC_FENCE with MODE_ELECTRIC_FENCE.
     */
    public final static String KEY_MODE = "mode";

    /**
     * Key used both for the intent extra and for the fragment argument bundle, each carrying the
     * pet list as a Serializable.
     */
    public final static String PETS = "pets";

    /**
     * Fragment argument key for the pet selected when the fragment is created.
     */
    public final static String CHOOSE_PET = "choose_pet";

    private GridView mRecyclerView;
    private PetsRecyclerAdapter mPetsRecyclerAdapter;
    private FrescoImageView mPetIconSd;
    private View mBackgroundView;
    private View mChoosePetLayout;
    private View mBluetoothWalkFragmentContent;

    /**
     * One of the two mode constants; it picks the fragment, the preference getter for the last pet
     * and the text of the exit dialog.
     */
    private int currentMode;

    /**
     * Stays null until refreshInitData runs with a non-empty pet list; the adapter marks the pet
     * whose id matches this one.
     */
    private PetBean mChoosePet;

    /**
     * Set by showPetsList and cleared by hidePetsList; switchPetsListShown reads it to decide
     * which one to call.
     */
    private boolean isPetsListShow = false;

    /**
     * Shared by the adapter, the grid sizing and the fragment arguments; it is final and filled in
     * place, so the adapter always reads the current contents.
     */
    private final List<PetBean> mAllPetList = new ArrayList<PetBean>();

     /**
      * Each is created once by its switchTo method; switchToElectricFenceFragment also removes and
      * nulls the Bluetooth fragment, but the reverse switch leaves the fence fragment alone.
      */
     private ElectricFenceAMapFragment mElectricFenceAMapFragment;
     private BluetoothWalkFragment mBluetoothWalkFragment;

    private TitleBar mTitleBar;

    /**
     * Handle of the pending pet list request; the callbacks set it to null on completion, and the
     * progress dialog uses a non-null value to detect a dismissal while the request is still
     * running.
     */
    private Controller mLastGetDevicePetList;

    /**
     * Null contexts are ignored; the list is cast to Serializable, so the runtime list type must
     * implement it. A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK for
     * startActivity to work.
     */
    public static void launch(Context context, List<PetBean> pets) {
        if (context != null) {
            Intent intent = new Intent(context, HardwareWalkActivity.class);
            intent.putExtra(PETS, (Serializable)pets);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * No extras: the mode falls back to MODE_ELECTRIC_FENCE and the pet list is fetched in
     * onSafeCheckData.
     */
    public static void launch(Activity context) {
        if (context != null) {
            Intent intent = new Intent(context, HardwareWalkActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Same as the Context overload, but no new-task flag is needed because the caller is an
     * Activity.
     */
    public static void launch(Activity context, List<PetBean> pets) {
        if (context != null) {
            Intent intent = new Intent(context, HardwareWalkActivity.class);
            intent.putExtra(PETS, (Serializable)pets);
            context.startActivity(intent);
        }
    }

    /**
     * 启动散步
     * 
     * @param context 上下文
     * @param mode 模式 蓝牙散步或者电子围栏
     */
    public static void launch(Activity context, int mode) {
        // Only the mode is passed, so the pet list is always fetched from the server.
        if (context != null) {
            Intent intent = new Intent(context, HardwareWalkActivity.class);
            intent.putExtra(KEY_MODE, mode);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        // The background service is stopped while this screen is open; goToBackground starts it
        // again when the user leaves with a walk or scan running.
        stopService(new Intent(this, BeiBeiHardwareService.class));
        // A null or empty PETS extra leaves the list empty, which makes onSafeCheckData request
        // the list instead.
        mAllPetList.clear();
        List<PetBean> petList = (List<PetBean>)getIntent().getSerializableExtra(PETS);
        if (petList != null && !petList.isEmpty()) {
            mAllPetList.addAll(petList);
        }
        currentMode = getIntent().getIntExtra(KEY_MODE, MODE_ELECTRIC_FENCE);
        // Example: an extra of 0x33 matches neither constant and becomes MODE_ELECTRIC_FENCE; a
        // missing extra already defaults to it.
        currentMode = currentMode != MODE_BLUE_WALK && currentMode != MODE_ELECTRIC_FENCE ? MODE_ELECTRIC_FENCE
                : currentMode;
        // The layout must be set before initTitleBar and initView, because both look up views by
        // id.
        setContentView(R.layout.activity_walks_pet);
        initTitleBar();
        initView();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // With pets from the intent the fragment is attached here; otherwise switchFragment runs
        // from onNext once the fetched list arrives.
        if (!mAllPetList.isEmpty()) {
            switchFragment();
        }
    }

    @Override
    protected void onSafePostResume() {
        super.onSafePostResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * refreshInitData runs first so mChoosePet is set before it is written into the new fragment's
     * arguments; during that first choosePet call the fragment field is still null, so the pet
     * reaches the fragment only through CHOOSE_PET.
     */
    public void switchFragment() {
        refreshInitData();
        if (currentMode == MODE_ELECTRIC_FENCE) {
            switchToElectricFenceFragment();
        } else {
            switchToBlueWalkFragment();
        }
    }

    /**
     * Only stores the value; nothing switches fragments until switchFragment is called.
     */
    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    @Override
    protected void onSafeCheckData() {
        super.onSafeCheckData();
        // The request is made only when no pets came with the intent.
        if (mAllPetList.isEmpty()) {
            // Any earlier pending request is cancelled before the handle is overwritten.
            cancelController(mLastGetDevicePetList);
            mLastGetDevicePetList = HardwareController.getInstance().getDevicePetList(getLoginAccount(), new Listener<PetListBean>() {

                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_937), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // onNext and onError null the field before dismissing the dialog, so
                            // this branch cancels and closes the screen only when the dialog goes
                            // away while the request is still pending.
                            if (mLastGetDevicePetList != null) {
                                cancelController(mLastGetDevicePetList);
                                getActivity().finish();
                            }
                        }
                    });
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    mLastGetDevicePetList = null;
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), error.getDetail());
                    // An error closes the screen only when there are still no pets to show.
                    if (mAllPetList.isEmpty()) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onNext(Controller controller, PetListBean result) {
                    mLastGetDevicePetList = null;
                    getDialogModule().dismissDialog();
                    // result.pets is read directly, so a non-null result must carry a non-null
                    // list.
                    if (result != null && !result.pets.isEmpty()) {
                        List<PetBean> pets = new ArrayList<PetBean>();
                        for (PetBean bean : result.pets) {
                            // Pets without deviceInfo, or whose onlineStatus is 3, are dropped; if
                            // all are dropped, the list stays empty, no pet is selected and
                            // switchFragment still attaches the fragment with a null CHOOSE_PET.
                            if (bean.deviceInfo != null && bean.deviceInfo.onlineStatus != 3) {
                                pets.add(bean);
                            }
                        }
                        HardwareWalkActivity.this.mAllPetList.addAll(pets);
                        // The grid is resized for the new count before the fragment is attached.
                        setPetListLayoutParam();
                        switchFragment();
                    } else {
                        ToastUtils.show(HardwareWalkActivity.this.getContext(), PetStringUtil.getString(R.string.pet_text_1289), 1);
                        HardwareWalkActivity.this.getActivity().finish();
                    }
                }
            });
        }
    }

    /**
     * Caches the three child views of a grid cell; it is stored as the cell's tag so recycled
     * cells skip the lookups.
     */
    private class PetViewHolder {
        public FrescoImageView icon;
        public TextView name;
        public ImageView selectView;

        public PetViewHolder(View view) {
            this.icon = (FrescoImageView) view.findViewById(R.id.icon);
            this.name = (TextView) view.findViewById(R.id.name);
            this.selectView = (ImageView) view.findViewById(R.id.pet_select);
        }
    }

    /**
     * The grid is 72 dp per pet, capped at screen width, and each column gets width divided by the
     * count capped at 4. Example: if 72 dp is 144 px, 3 pets give 432 px and 144 px columns; 6
     * pets give 864 px with four 216 px columns. An empty list leaves w at 0 and avoids dividing
     * by zero.
     */
    private void setPetListLayoutParam() {
        int width = Math.min(ScreenUtils.dp2px(getContext(), 72 * mAllPetList.size()), ScreenUtils.getScreenWidth(getContext()));
        ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
        layoutParams.width = width;
        mRecyclerView.setLayoutParams(layoutParams);
        int w = 0;
        int size = mAllPetList.size() > 4 ? 4 : mAllPetList.size();
        if (size > 0) {
            w = width / size;
        }
        mRecyclerView.setColumnWidth(w);
        // This repeats the check in initTitleBar because the list may only be filled after the
        // fetch; the picker indicator and the icon click appear only with two or more pets.
        if (mAllPetList.size() <= 1) {
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mPetIconSd.setOnClickListener(new OnClickListener() {
                @Override
                public void onSafeClick(View v) {
                    switchPetsListShown();
                    HardwareStatistics.addStatisticEvent(10003008);
                }
            });
        }
    }

    /**
     * Reads mAllPetList directly; showPetsList calls notifyDataSetChanged so the selection marks
     * match mChoosePet each time the list opens.
     */
    private class PetsRecyclerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAllPetList.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mAllPetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View holderLayoutRoot, ViewGroup recyclerViewRoot) {
            PetViewHolder holder;
            PetBean petBean;
            // A null view means a new cell is inflated and gets a holder; otherwise the holder
            // comes back from the tag.
            if (holderLayoutRoot == null) {
                holderLayoutRoot = LayoutInflater.from(getContext()).inflate(R.layout.activity_public_share_pet_list_item, recyclerViewRoot, false);
                holder = new PetViewHolder(holderLayoutRoot);
                holderLayoutRoot.setTag(holder);
            } else {
                holder = (PetViewHolder) holderLayoutRoot.getTag();
            }
            petBean = mAllPetList.get(position);
            String icon = petBean.icon;
            // Only icons whose value starts with "http" are rewritten through getWebP160PicUrl;
            // empty or other values are passed on unchanged.
            if (!TextUtils.isEmpty(icon) && icon.indexOf("http") == 0) {
                icon = ImageDisplayer.getWebP160PicUrl(icon);
            }
            // Pets are matched by id, not by reference; the matching pet gets the
            // R.drawable.cc507daf hierarchy and a visible check view, and all others get 0 and a
            // hidden check view.
            if (mChoosePet != null && mChoosePet.id == petBean.id) {
                holder.icon.setDraweeHierarchy(R.drawable.cc507daf, RoundingParams.asCircle());
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setDraweeHierarchy(0, RoundingParams.asCircle());
                holder.selectView.setVisibility(View.GONE);
            }
            holder.icon.setImageURI(UriUtils.parseUri(icon));
            holder.name.setText(petBean.name);
            return holderLayoutRoot;
        }
    }

    /**
     * The background view closes the picker on tap; the grid is sized before its adapter is
     * attached.
     */
    private void initView() {
        mBluetoothWalkFragmentContent = findViewById(R.id.bluetooth_content);
        mChoosePetLayout = findViewById(R.id.pets_recycler_view_layout);
        mPetIconSd = (FrescoImageView) findViewById(R.id.pet_icon_sd);
        mBackgroundView = findViewById(R.id.background_layout);
        mBackgroundView.setOnClickListener(new OnClickListener() {

            @Override
            public void onSafeClick(View v) {
                hidePetsList();
            }
        });
        mRecyclerView = (GridView) findViewById(R.id.pets_recycler_view);
        setPetListLayoutParam();
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // choosePet updates the title icon and the active fragment and closes the picker;
                // fence mode then also asks the fence fragment for its overdue tip.
                PetBean bean = (PetBean) parent.getAdapter().getItem(position);
                if (bean != null) {
                    choosePet(bean);
                    if (currentMode == MODE_ELECTRIC_FENCE) {
                        mElectricFenceAMapFragment.showOverdueTip();
                    }
                }
            }
        });
        mPetsRecyclerAdapter = new PetsRecyclerAdapter();
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);
    }

    /**
     * The last chosen pet id is kept separately for each mode. If no pet matches, a pet chosen
     * earlier stays selected, and the first pet is used only when none has been chosen yet.
     */
    private void refreshInitData() {
        if (!mAllPetList.isEmpty()) {
            long lastChoicePetId;
            if (currentMode == MODE_ELECTRIC_FENCE) {
                lastChoicePetId = HardwarePreferencesStore.getLastChoiceWalkPet(getLoginAccount());
            } else {
                lastChoicePetId = HardwarePreferencesStore.getLastChoiceBlueWalkPet(getLoginAccount());
            }
            for (PetBean petBean : mAllPetList) {
                if (petBean.id == lastChoicePetId) {
                    mChoosePet = petBean;
                    break;
                }
            }
            if (mChoosePet == null) {
                mChoosePet = mAllPetList.get(0);
            }
            choosePet(mChoosePet);
        }
    }

    /**
     * Unlike the grid, this sets only the title icon and forwards the pet to the fragment of the
     * current mode, and only when that fragment already exists.
     */
    private void choosePet(PetBean petBean) {
        mChoosePet = petBean;
        String icon = petBean.icon;
        if (!TextUtils.isEmpty(icon) && icon.indexOf("http") == 0) {
            icon = ImageDisplayer.getWebP160PicUrl(icon);
        }
        mPetIconSd.setImageURI(UriUtils.parseUri(icon));
        hidePetsList();
        if (currentMode == MODE_ELECTRIC_FENCE) {
            if (mElectricFenceAMapFragment != null) {
                mElectricFenceAMapFragment.choosePet(petBean);
            }
        } else {
            if (mBluetoothWalkFragment != null) {
                mBluetoothWalkFragment.choosePet(petBean);
            }
        }
    }

    /**
     * Reads mChoosePet.deviceInfo without checks, so both must be non-null; the dialog appears
     * only when onlineStatus is not 1, and its button callback does nothing else.
     */
    private void showNotConnectDialog() {
        if (mChoosePet.deviceInfo.onlineStatus != 1) {
            getDialogModule().showOneButtonDialog(null,
                    PetStringUtil.getString(R.string.beibei_text_1001),
                    PetStringUtil.getString(R.string.pet_text_508),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    });
        }
    }

    /**
     * 切换宠物列表
     */
    private void switchPetsListShown() {
        // Toggles on the isPetsListShow flag, not on the layout's visibility.
        if (!isPetsListShow) {
            // 显示宠物列表
            showPetsList();
        } else {
            // 隐藏宠物列表
            hidePetsList();
        }
    }

    /**
     * The layout is shown when the animation starts and slides to 421 dp in full screen or 396 dp
     * otherwise; the background view is shown so a tap outside closes it.
     */
    private void showPetsList() {
        isPetsListShow = true;
        ObjectAnimator objectAnimator =
                ObjectAnimator.ofFloat(mChoosePetLayout, "translationY", ScreenUtils.dp2px(getContext(), Helper.isFullScreen() ? 421 : 396));
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mChoosePetLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
        mBackgroundView.setVisibility(View.VISIBLE);
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * The layout becomes GONE only when the slide to -421 dp ends, so closeWalkActivity and
     * backgroundWalkActivity treat the picker as open while it is still animating.
     */
    private void hidePetsList() {
        isPetsListShow = false;
        mTitleBar.setTitleViewIsGone();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mChoosePetLayout,
                "translationY", -ScreenUtils.dp2px(getContext(), 421));
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mChoosePetLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
        mBackgroundView.setVisibility(View.GONE);
    }

    /**
     * The Bluetooth fragment is removed and its container hidden; the fence fragment goes into
     * walk_content once, with the current list and pet. commitAllowingStateLoss avoids the
     * exception a plain commit throws after the state has been saved.
     */
    private void switchToElectricFenceFragment() {
        if (mBluetoothWalkFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(mBluetoothWalkFragment).commitAllowingStateLoss();
            mBluetoothWalkFragment = null;
        }
        mBluetoothWalkFragmentContent.setVisibility(View.GONE);
        if (mElectricFenceAMapFragment == null) {
            mElectricFenceAMapFragment = ElectricFenceAMapFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable(PETS, (Serializable) mAllPetList);
            bundle.putSerializable(CHOOSE_PET, mChoosePet);
            mElectricFenceAMapFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.walk_content, mElectricFenceAMapFragment).commitAllowingStateLoss();
        }
    }

    /**
     * The Bluetooth fragment uses its own bluetooth_content container, which is shown here; an
     * existing fence fragment is not removed.
     */
    private void switchToBlueWalkFragment() {
        mBluetoothWalkFragmentContent.setVisibility(View.VISIBLE);
        if (mBluetoothWalkFragment == null) {
            mBluetoothWalkFragment = BluetoothWalkFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable(PETS, (Serializable) mAllPetList);
            bundle.putSerializable(CHOOSE_PET, mChoosePet);
            mBluetoothWalkFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.bluetooth_content, mBluetoothWalkFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // Each fragment may consume the back press by returning true, the fence fragment first;
        // only when neither does is the exit dialog offered.
        if (mElectricFenceAMapFragment != null && mElectricFenceAMapFragment.onBackPressed()) {
            // 处理电子围栏的返回键事件
        } else if (mBluetoothWalkFragment != null && mBluetoothWalkFragment.onBackPressed()) {
            // 处理蓝牙散步的返回键事件
        } else {
            closeWalkActivity();
        }
    }

    /**
     * Left closes with confirmation and right sends the walk to the background;
     * OnNotFastClickListener guards both, and each logs its own statistic event.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar) ;
        mTitleBar.setLeftView(PetStringUtil.getString(R.string.pet_text_492));
        mTitleBar.setRightView(PetStringUtil.getString(R.string.pet_text_723));
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                closeWalkActivity();
                HardwareStatistics.addStatisticEvent(10003011);
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                backgroundWalkActivity();
                HardwareStatistics.addStatisticEvent(10003010);
            }
        });
        // At this point the list holds only pets from the intent; setPetListLayoutParam repeats
        // this once fetched pets arrive.
        mPetIconSd = (FrescoImageView) findViewById(R.id.pet_icon_sd);
        if (mAllPetList.size() <= 1) {
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mPetIconSd.setOnClickListener(new OnClickListener() {
                @Override
                public void onSafeClick(View v) {
                    switchPetsListShown();
                    HardwareStatistics.addStatisticEvent(10003008);
                }
            });
        }
    }

    /**
     * Only the text color changes to R.color.c80ffffff; the click listeners stay attached.
     */
    public void disableTitleBar() {
        mTitleBar.setLeftViewTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c80ffffff));
        mTitleBar.setRightViewTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c80ffffff));
    }

    /**
     * Restores white text for both title bar buttons; click handling is not touched.
     */
    public void enableTitleBar() {
        mTitleBar.setLeftViewTextColor(ContextCompat.getColor(BaseApplication.app, R.color.white));
        mTitleBar.setRightViewTextColor(ContextCompat.getColor(BaseApplication.app, R.color.white));
    }

    /**
     * Does nothing while the picker is open or animating closed. Confirming stops the walk and the
     * scan, finishes the screen and stops the background service; the message depends on the mode.
     */
    private void closeWalkActivity() {
        if (mChoosePetLayout.getVisibility() == View.GONE) {
            String content;
            if (currentMode == MODE_ELECTRIC_FENCE) {
                content = PetStringUtil.getString(R.string.beibei_text_1000);
            } else {
                content = PetStringUtil.getString(R.string.beibei_text_1005);
            }
            getDialogModule().showTwoButtonDialog(content,
                    PetStringUtil.getString(R.string.pet_text_1141),
                    PetStringUtil.getString(R.string.pet_text_732),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // 退出散步
                            HardwareManager.getInstance().stopWalk();
                            HardwareManager.getInstance().stopScanBluetoothDevice();
                            getActivity().finish();
                            getActivity().stopService(new Intent(getActivity(), BeiBeiHardwareService.class));
                        }
                    }, null);
        }
    }

    /**
     * A first press with the picker open only closes it; the user must press again to leave.
     */
    private void backgroundWalkActivity() {
        // 如果宠物栏显示，则隐藏宠物栏
        if (mChoosePetLayout.getVisibility() != View.GONE) {
            hidePetsList();
            return;
        }
        // 如果当前是电子栏杆模式，判断是否已经打开了GPS,如果GPS模块没打开，提示打开GPS模块
        if (currentMode == MODE_ELECTRIC_FENCE) {
            // Without GPS, the dialog's action opens the GPS settings when an activity can handle
            // that intent, otherwise it shows a toast; either way the screen stays, and the user
            // presses again after enabling.
            if (!DeviceUtils.isOpenGPS(getActivity())) {
                getDialogModule().showTwoButtonDialog(
                        null,
                        PetStringUtil.getString(R.string.pet_text_502),
                        PetStringUtil.getString(R.string.pet_text_397),
                        PetStringUtil.getString(R.string.pet_text_802),
                        false,
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent intent = IntentUtils.openGPS();
                                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                                    startActivity(intent);
                                } else {
                                    getDialogModule().dismissDialog();
                                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1254), Toast.LENGTH_LONG);
                                }
                            }
                        }, null);
            } else {
                goToBackground();
            }
        } else {
            if (!BluetoothUtils.isBluetoothOn(getActivity())) {
                // 请求用户打开蓝牙
                BluetoothUtils.askUserToEnableBluetoothForResult(getActivity(), 1010);
            } else {
                goToBackground();
            }
        }
    }

    /**
     * 启动服务并退出Activity
     */
    private void goToBackground() {
        // The service is started only while a walk or a Bluetooth scan is running; otherwise the
        // screen just closes.
        if (HardwareManager.getInstance().isWalkRunning() || HardwareManager.getInstance().isBluetoothScanRunning()) {
            // 如果计步正在计步或蓝牙正在扫描，启动后台服务
            getActivity().startService(new Intent(getActivity(), BeiBeiHardwareService.class));
        }
        // When the activity ActivitiesHelper reports as second is a HardwareMainActivity, it is
        // closed together with this one.
        Activity secondActivity = ActivitiesHelper.getInstance().getSecondActivity();
        if (secondActivity instanceof HardwareMainActivity) {
            getActivity().finish();
            secondActivity.finish();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Passes false to the fence fragment's begin-walk flag; does nothing outside fence mode or
     * before that fragment exists.
     */
    public void setHasNotInitBeginWalk() {
        if (mElectricFenceAMapFragment != null) {
            mElectricFenceAMapFragment.setIsInitBeginWalk(false);
        }
    }

    /**
     * Every result, including request code 1010 from the Bluetooth prompt, is passed to the
     * Bluetooth fragment when it exists; the fence fragment gets none.
     */
    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        if (mBluetoothWalkFragment != null) {
            mBluetoothWalkFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
