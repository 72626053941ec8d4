/*
 * Lets the user pick a food brand and a food type for one pet and, on the bowl path, enter a food
 * weight, then sends the choice to the server through BowlController.addFood. The food list is
 * loaded once the activity has been created. The cached copy pre-fills the screen from the locally
 * stored choice, and the network result replaces it with the server's current food. Brand and type
 * picks come back through onSafeActivityResult and update the shared id fields and labels. The
 * intent action chosen by the launcher decides whether the weight field is shown and which save
 * method runs.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.LogUtils;

import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlCurrentFoodBean;
import dravidor.client.android.hardware.library.bean.BowlFoodBrandBean;
import dravidor.client.android.hardware.library.bean.BowlFoodListBean;
import dravidor.client.android.hardware.library.bean.BowlFoodTypeBean;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.BowlGrainBarrelChangeEvent;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class BowlStapleFoodSettingActivity extends PetstarActivity {
    /**
     * Intent extra key for the pet id; onSafeCreate reads it with a default of -1, which it treats
     * as missing.
     */
    private static final String KEY_PETID = "mPetId";
    private long mPetId;
    /**
     * Intent action set by the launcher, either "bowl" or "liuliu"; it switches the layout in
     * initView and the save path in the click listener.
     */
    private String mAction;
    /**
     * Server id of the chosen brand; -1 means none is chosen yet, and the save and type-picker
     * paths stop with a toast while it stays negative.
     */
    private int mCurrentFoodBrandId = -1;
    private TextView mCurrentFoodBrandTv;
    /**
     * Id of the chosen food type within the current brand; -1 means none, and it is reset to -1
     * whenever a different brand is picked.
     */
    private int mCurrentFoodTypeId = -1;
    private TextView mCurrentFoodTypeTv;
    private EditText mAddStapleFoodEtv;

    /**
     * Last list delivered by the cache or network listener; the brand and type pickers read their
     * choices from its foodList.
     */
    private BowlFoodListBean mBowlFoodListBean;
    /**
     * Handle to the in-flight save request, kept so a new save or a dismissed progress dialog can
     * cancel it.
     */
    private Controller mAddFoodController;
    /**
     * Handle to the in-flight food-list request, cancelled before a new one is started.
     */
    private Controller mGetFoodListController;

    /**
     * Shared by the brand row, type row and save button; OnNotFastClickListener is used for each,
     * so handling sits in onSafeClickNotFast.
     */
    private View.OnClickListener mOnClickListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View v) {
            switch (v.getId()) {
                case R.id.save_btn:
                    // The liuliu save sends no weight, matching initView, which hides the weight
                    // field for that action.
                    if ("liuliu".equals(mAction)) {
                        addFoodFromLiuliu();
                    } else {
                        addFood();
                    }
                    break;
                case R.id.current_food_brand_layout:
                    // mBowlFoodListBean is only set once the cache or network listener has
                    // delivered a list, so a tap here before then does nothing.
                    if (mBowlFoodListBean == null) {
                        return;
                    }
                    BowlFoodBrandChoiceActivity.launch(getActivity(), mCurrentFoodBrandId, mBowlFoodListBean.foodList);
                    break;
                case R.id.current_food_type_layout:
                    // A brand id of 0 or more is only set after mBowlFoodListBean has been
                    // assigned, so the foodList read below follows a list that is already loaded.
                    if (mCurrentFoodBrandId < 0) {
                        ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_select_food_brand));
                        return;
                    }
                    // An empty or missing type list for the brand opens nothing, so the user stays
                    // on this screen.
                    List<BowlFoodTypeBean> foodTypeBeanList =
                            getFoodTypeList(mCurrentFoodBrandId, mBowlFoodListBean.foodList);
                    if (foodTypeBeanList == null || foodTypeBeanList.isEmpty()) {
                        return;
                    }
                    BowlFoodTypeChoiceActivity.launch(getActivity(), mCurrentFoodTypeId, foodTypeBeanList);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the screen on the bowl path, where the weight field is shown and saved; a null
     * activity starts nothing.
     */
    public static void launchFromBowl(Activity activity, long petId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, BowlStapleFoodSettingActivity.class).putExtra(KEY_PETID,
                    petId).setAction("bowl"));
        }
    }

    /**
     * Opens the screen on the liuliu path, which hides the weight input and saves with a weight of
     * 0.
     */
    public static void launchFromLiuliu(Activity activity, long petId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, BowlStapleFoodSettingActivity.class).putExtra(KEY_PETID,
                    petId).setAction("liuliu"));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);

        // A missing extra yields -1, and the activity closes at once without building its views.
        mPetId = getIntent().getLongExtra(KEY_PETID, -1);
        if (mPetId == -1) {
            finish();
        } else {
            mAction = getIntent().getAction();
            setContentView(R.layout.activity_bowl_staple_food_setting);
            initTitleBar();

            initView();
        }
    }

    /**
     * The list is requested here, after creation, so the views built in onSafeCreate exist when
     * the listener writes to them.
     */
    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        getFoodList();
    }

    private void getFoodList() {
        // Cancels any earlier list request so only one listener can write to the fields.
        cancelController(mGetFoodListController);
        mGetFoodListController = BowlController.getInstance().getFoodList(getLoginAccount(), mPetId,
                new Listener<BowlFoodListBean>() {
                    @Override
                    public void onCacheFail(Controller controller) {
                        super.onCacheFail(controller);
                        getDialogModule().showProgressDialog(
                                PetStringUtil.getString(R.string.pet_text_1207), false);
                    }

                    @Override
                    public void onCacheComplete(Controller controller, BowlFoodListBean result) {
                        super.onCacheComplete(controller, result);
                        mBowlFoodListBean = result;
                        BowlCurrentFoodBean foodBean = BowlPreferencesStore.getPetFood(getLoginAccount(), mPetId);
                        if (foodBean != null) {
                            mCurrentFoodBrandId = foodBean.foodId;
                            mCurrentFoodTypeId = foodBean.foodType;
                            mCurrentFoodBrandTv.setText(getFoodBrandName(mCurrentFoodBrandId, result.foodList));
                            mCurrentFoodTypeTv.setText(getFoodTypeName(mCurrentFoodBrandId, mCurrentFoodTypeId,
                                    result.foodList));
                        }
                    }

                    @Override
                    public void onNext(Controller controller, BowlFoodListBean result) {
                        super.onNext(controller, result);
                        mBowlFoodListBean = result;
                        getDialogModule().dismissDialog();
                        if (result.currentFood != null) {
                            mCurrentFoodBrandId = result.currentFood.foodId;
                            mCurrentFoodTypeId = result.currentFood.foodType;
                            mCurrentFoodBrandTv.setText(getFoodBrandName(mCurrentFoodBrandId, result.foodList));
                            mCurrentFoodTypeTv.setText(getFoodTypeName(mCurrentFoodBrandId, mCurrentFoodTypeId,
                                    result.foodList));
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException clientException) {
                        super.onError(controller, clientException);
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), clientException.getDetail());
                        if (mCurrentFoodBrandId < 0) {
                            finish();
                        }
                    }
                });
    }


    /**
     * Saves brand and type without a weight; the checks run brand first, so with neither picked
     * only the brand message shows.
     */
    private void addFoodFromLiuliu() {
        if (mCurrentFoodBrandId < 0) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_select_food_brand));
            return;
        }

        if (mCurrentFoodTypeId < 0) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_select_food_type));
            return;
        }
        cancelController(mAddFoodController);
        mAddFoodController = BowlController.getInstance().addFood(getLoginAccount(),
                mPetId, mCurrentFoodBrandId, mCurrentFoodTypeId, 0, new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                        getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.saving),
                                true, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // onNext clears this field before dismissing the dialog,
                                        // so a normal finish does not cancel a request that has
                                        // already succeeded.
                                        if (mAddFoodController != null) {
                                            cancelController(mAddFoodController);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onNext(Controller controller, Boolean object) {
                        super.onNext(controller, object);
                        mAddFoodController = null;
                        getDialogModule().dismissDialog();
                        ToastUtils
                                .show(getContext(), PetStringUtil.getString(R.string.save_successful));

                        BowlCurrentFoodBean bowlCurrentFoodBean = new BowlCurrentFoodBean();
                        bowlCurrentFoodBean.foodId = mCurrentFoodBrandId;
                        bowlCurrentFoodBean.foodType = mCurrentFoodTypeId;
                        // The stored name is the two label texts joined with no separator, for
                        // example a brand label "A" and a type label "B" give "AB".
                        bowlCurrentFoodBean.foodName = mCurrentFoodBrandTv.getText().toString() + mCurrentFoodTypeTv.getText().toString();
                        BowlGrainBarrelChangeEvent event = new BowlGrainBarrelChangeEvent(bowlCurrentFoodBean);
                        // Tells other screens on the common event bus that this pet's food
                        // changed, before the same bean is written to local storage.
                        EventBusUtil.getInstance().getCommonEventBus().post(event);

                        // Stores the choice per account and pet; onCacheComplete reads it back the
                        // next time the screen opens.
                        BowlPreferencesStore.savePetFood(getLoginAccount(), mPetId, bowlCurrentFoodBean);

                        finish();
                    }

                    @Override
                    public void onError(Controller controller, ClientException clientException) {
                        super.onError(controller, clientException);
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), clientException.getDetail());
                    }
                });
    }

    /**
     * Same flow as addFoodFromLiuliu, plus weight parsing and range checks before the request and
     * saving the weight after success.
     */
    private void addFood() {
        if (mCurrentFoodBrandId < 0) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_select_food_brand));
            return;
        }

        if (mCurrentFoodTypeId < 0) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_select_food_type));
            return;
        }

        // Text that is empty or not a number makes parseInt throw, which shows the add-weight
        // toast and stops.
        String weightStr = mAddStapleFoodEtv.getText().toString().trim();
        final int weight;
        try {
            weight = Integer.parseInt(weightStr);
        } catch (Exception e) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_add_food_weight));
            return;
        }

        // Rejects 0 and anything over 100000: "0" fails here, "100000" passes and "100001" is
        // refused.
        if (weight == 0 || weight > 100000) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_add_food_weight));
            return;
        }

        // Cancels any earlier save so two requests cannot both finish and close the screen.
        cancelController(mAddFoodController);
        mAddFoodController = BowlController.getInstance().addFood(getLoginAccount(),
                mPetId, mCurrentFoodBrandId, mCurrentFoodTypeId, weight, new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                        getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.saving),
                                true, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (mAddFoodController != null) {
                                            cancelController(mAddFoodController);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onNext(Controller controller, Boolean object) {
                        super.onNext(controller, object);
                        mAddFoodController = null;
                        getDialogModule().dismissDialog();
                        ToastUtils
                                .show(getContext(), PetStringUtil.getString(R.string.save_successful));
                        BowlCurrentFoodBean bowlCurrentFoodBean = new BowlCurrentFoodBean();
                        bowlCurrentFoodBean.foodId = mCurrentFoodBrandId;
                        bowlCurrentFoodBean.foodType = mCurrentFoodTypeId;
                        bowlCurrentFoodBean.foodName = mCurrentFoodBrandTv.getText().toString() + mCurrentFoodTypeTv.getText().toString();
                        BowlGrainBarrelChangeEvent event = new BowlGrainBarrelChangeEvent(bowlCurrentFoodBean);
                        EventBusUtil.getInstance().getCommonEventBus().post(event);

                        BowlPreferencesStore.savePetFood(getLoginAccount(), mPetId, bowlCurrentFoodBean);
                        // The weight is stored per account, not per pet, and initView uses it to
                        // pre-fill the field.
                        BowlPreferencesStore.saveFoodWeight(getLoginAccount(), weight);
                        finish();
                    }

                    @Override
                    public void onError(Controller controller, ClientException clientException) {
                        super.onError(controller, clientException);
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), clientException.getDetail());
                    }
                });
        // Fires right after the request is started, before its result is known.
        HardwareStatistics.addStatisticEvent(11004070);
    }

    /**
     * Finds the views, wires the click listener, pre-fills the weight and applies the weight input
     * filters.
     */
    private void initView() {
        mCurrentFoodBrandTv = (TextView) findViewById(R.id.current_food_brand_tv);
        mCurrentFoodTypeTv = (TextView) findViewById(R.id.current_food_type_tv);
        mAddStapleFoodEtv = (EditText) findViewById(R.id.add_staple_food_etv);
        View currentFoodBrandLayout = findViewById(R.id.current_food_brand_layout);
        View currentFoodTypeLayout = findViewById(R.id.current_food_type_layout);
        Button saveBtn = (Button) findViewById(R.id.save_btn);

        currentFoodBrandLayout.setOnClickListener(mOnClickListener);
        currentFoodTypeLayout.setOnClickListener(mOnClickListener);
        saveBtn.setOnClickListener(mOnClickListener);

        // A stored weight of 0 or less counts as none, so the field starts empty.
        int food = BowlPreferencesStore.getFoodWeight(getLoginAccount());
        if (food > 0) {
            mAddStapleFoodEtv.setText(String.valueOf(food));
        } else {
            mAddStapleFoodEtv.setText("");
        }

        // On the liuliu path the weight row is INVISIBLE, so it keeps its space, while both tips
        // are GONE and take none.
        if ("liuliu".equals(mAction)) {
            getUIModule().setViewVisibility(R.id.layout_add_staple_food, View.INVISIBLE);
            getUIModule().setViewVisibility(R.id.staple_food_tip1, View.GONE);
            getUIModule().setViewVisibility(R.id.staple_food_tip2, View.GONE);
        }
        // drops input that is not a number or would make the weight exceed 100000
        mAddStapleFoodEtv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence charSequence, int start, int end, Spanned dest, int dstart, int dend) {

                LogUtils.e("FoodFilter", "filter,CharSequence = " + charSequence + " ,start = " + start + " ,end = " + end + " ,dest = " + dest.toString() + " ,dstart = " + dstart + " ,dend = " + dend);
                // An empty replacement is a deletion, which is let through unchanged.
                if (TextUtils.isEmpty(charSequence)) {
                    charSequence = "";
                } else {
                    // The check joins the current text and the new characters as if they were
                    // appended at the end: with "10000" shown, typing "1" gives "100001" and is
                    // dropped.
                    String str = dest.toString() + charSequence;
                    LogUtils.e("FoodFilter", "s = " + str);
                    try {
                        Integer value = Integer.valueOf(str);
                        if (value > 100000) {
                            charSequence = "";
                        }
                    } catch (Exception e) {
                        LogUtils.e("FoodFilter", "Exception------->");
                        charSequence = "";
                    }
                }
                return charSequence;
            }
        }});
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();

        titleBar.setTitleView(PetStringUtil.getString(R.string.staple_food_setting));

        // The back arrow closes the screen without saving.
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Returns the type list of the brand whose id matches, or null when the id is negative, the
     * list is empty, or no brand matches.
     */
    private List<BowlFoodTypeBean> getFoodTypeList(int brandId, List<BowlFoodBrandBean> bowlFoodBrandBeanList) {
        List<BowlFoodTypeBean> foodTypeBeanList = null;
        if (brandId >= 0 && bowlFoodBrandBeanList != null && !bowlFoodBrandBeanList.isEmpty()) {
            for (BowlFoodBrandBean bowlFoodBrandBean : bowlFoodBrandBeanList) {
                if (brandId == bowlFoodBrandBean.id) {
                    foodTypeBeanList = bowlFoodBrandBean.foodTypes;
                    break;
                }
            }
        }
        return foodTypeBeanList;
    }

    /**
     * Returns the name of the first brand with a matching id, or null; passed to setText, null
     * shows an empty label.
     */
    private String getFoodBrandName(int brandId, List<BowlFoodBrandBean> bowlFoodBrandBeanList) {
        String name = null;
        if (brandId >= 0) {
            if (bowlFoodBrandBeanList != null && !bowlFoodBrandBeanList.isEmpty()) {
                for (BowlFoodBrandBean bowlFoodBrandBean : bowlFoodBrandBeanList) {
                    if (brandId == bowlFoodBrandBean.id) {
                        name = bowlFoodBrandBean.name;
                        break;
                    }
                }
            }
        }
        return name;
    }

    /**
     * Searches only within brands whose id matches and returns the first matching type's name;
     * null when either id is negative or nothing matches.
     */
    private String getFoodTypeName(int brandId, int typeId, List<BowlFoodBrandBean> foodBrandBeanList) {
        String name = null;
        if (brandId >= 0 && typeId >= 0) {
            if (foodBrandBeanList != null && !foodBrandBeanList.isEmpty()) {
                for (BowlFoodBrandBean bowlFoodBrandBean : foodBrandBeanList) {
                    if (brandId == bowlFoodBrandBean.id) {
                        List<BowlFoodTypeBean> foodTypeBeanList = bowlFoodBrandBean.foodTypes;
                        if (foodTypeBeanList != null) {
                            for (BowlFoodTypeBean bowlFoodTypeBean : foodTypeBeanList) {
                                if (typeId == bowlFoodTypeBean.id) {
                                    return bowlFoodTypeBean.name;
                                }
                            }
                        }
                    }
                }
            }
        }
        return name;
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // Cancelled picks change nothing, and each request code reads its own extra: 17 reads
        // "selectBrand", 34 reads "selectType".
        if (resultCode == RESULT_OK) {
            if (requestCode == 17) {
                BowlFoodBrandBean brandBean = (BowlFoodBrandBean) data
                        .getSerializableExtra("selectBrand");
                if (brandBean != null) {
                    // Picking a different brand clears the type and weight, because a type id only
                    // has meaning within its brand; picking the same brand keeps them.
                    if (mCurrentFoodBrandId != brandBean.id) {
                        mCurrentFoodTypeId = -1;
                        mCurrentFoodTypeTv.setText("");
                        mAddStapleFoodEtv.setText("");
                    }
                    mCurrentFoodBrandId = brandBean.id;
                    mCurrentFoodBrandTv.setText(brandBean.name);
                }
            } else if (requestCode == 34) {
                BowlFoodTypeBean typeBean = (BowlFoodTypeBean) data
                        .getSerializableExtra("selectType");
                if (typeBean != null) {
                    // A different type also clears the weight stored for the account, so the old
                    // value is not pre-filled next time.
                    if (mCurrentFoodTypeId != typeBean.id) {
                        BowlPreferencesStore.clearFoodWeight(getLoginAccount());
                        mAddStapleFoodEtv.setText("");
                    }
                    mCurrentFoodTypeId = typeBean.id;
                    mCurrentFoodTypeTv.setText(typeBean.name);
                }
            }
        }
    }
}
