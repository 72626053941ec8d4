/*
 * Shows and edits a bowl's settings for the logged-in account. After creation, the controller's
 * cached result and then its fetched result are decoded by refreshSettingUI into three switches
 * and a gram/ounce flag. Any switch change or unit choice re-encodes all four values through
 * commitSetting and sends them with setSetting. The switches, the unit flag and the two link rows
 * are shared by the decode and encode paths, so both must keep the same bit order.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlSettingBean;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class BowlSettingActivity extends PetstarActivity {
    private SwitchButton mAbnormalCheckbox;
    private SwitchButton mConnectCheckbox;
    private SwitchButton mBuyStapleFoodCheckbox;
    private View mAboutBowlLayout;
    private View mBoughtBowlLayout;

    /**
     * Unit flag, true for grams. It has no switch, so it is the only one of the four values held
     * as a plain field; it is filled from the loaded bit and written back on every commit.
     */
    private boolean mCheckUnitGram = true;

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, BowlSettingActivity.class));
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_bowl_setting);
        initTitleBar();
        initView();
    }

    private void initView(){
        mAbnormalCheckbox =(SwitchButton)findViewById(R.id.abnormal_checkbox);
        mConnectCheckbox =(SwitchButton)findViewById(R.id.connect_checkbox);
        mBuyStapleFoodCheckbox =(SwitchButton)findViewById(R.id.staple_food_buy_checkbox);
        mBoughtBowlLayout =findViewById(R.id.bought_bowl_layout);
        mAboutBowlLayout=findViewById(R.id.about_bowl_layout);



        // Each unit listener sets the flag and then commits all four values at once, because the
        // device takes one combined number rather than single fields.
        OnNotFastClickListener gramTextListener = new OnNotFastClickListener() {

            @Override
            public void onSafeClickNotFast(View v) {
                mCheckUnitGram=true;
                commitSetting();
            }
        };
        OnNotFastClickListener ounceTextListener = new OnNotFastClickListener() {

            @Override
            public void onSafeClickNotFast(View v) {
                mCheckUnitGram=false;
                commitSetting();
            }
        };
        mAbnormalCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                commitSetting();
                // The statistic type is 1 when the switch turns on and 2 when it turns off.
                HardwareStatistics.addStatisticEvent(10004047,"type",(isChecked ? 1L : 2L));
            }
        });
        mConnectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                commitSetting();
                HardwareStatistics.addStatisticEvent(10004048,"type",(isChecked ? 1L : 2L));
            }
        });

        // Unlike the other two switches, this change sends no statistic event.
        mBuyStapleFoodCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                commitSetting();
            }
        });
    }


    private void initTitleBar() {
        TitleBar mTitle = (TitleBar) findViewById(R.id.titleBar);
        mTitle.setLeftViewIsBack();
        mTitle.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
        mTitle.setTitleView(getString(R.string.pet_text_588));
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Loading runs after creation, so the views found in initView exist before
        // refreshSettingUI touches them.
        loadData();
    }

    public void loadData(){
        // Both the cached result and the fresh result go through refreshSettingUI, so the later
        // one overwrites what the cache showed. Errors only show a toast with the detail text.
        BowlController.getInstance().getSetting(getLoginAccount(), new Listener<BowlSettingBean>(){
            @Override
            public void onCacheComplete(Controller controller, BowlSettingBean result) {
                super.onCacheComplete(controller, result);
                refreshSettingUI(result);
            }
            @Override
            public void onNext(Controller controller, BowlSettingBean result) {
                super.onNext(controller, result);
                refreshSettingUI(result);
            }
            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                ToastUtils.show(getContext(),error.getDetail());
            }
        });
    }

    // Packs the settings into four bits (buy, connect, unit, abnormal from high to low); a bit is 0 when the option is on.
    private void commitSetting(){
        // Each index matches the bit position counted from the low end: 0 abnormal, 1 unit, 2
        // connect, 3 buy.
        boolean[] checks = new boolean[4];
        checks[0] = mAbnormalCheckbox.isChecked();
        checks[1] = mCheckUnitGram;
        checks[2] = mConnectCheckbox.isChecked();
        checks[3] = mBuyStapleFoodCheckbox.isChecked();
        // The four digits are joined as a binary string, high bit first, and parsed in base 2. For
        // example, abnormal on, grams, connect off and buy on give "0100", which is 4.
        int value = Integer.valueOf((checks[3] ? 0 : 1)+""+(checks[2] ? 0 : 1)+""+(checks[1] ? 0 : 1)+""+(checks[0] ? 0 : 1),2);
        // The result listener is a bare Listener, so the success or failure of the save does not
        // change the screen.
        BowlController.getInstance().setSetting(getLoginAccount(), value, new Listener<Boolean>());
    }

    private void refreshSettingUI(BowlSettingBean bean){
        // toBinaryString drops leading zeros, so value 4 yields "100", which needs padding before
        // fixed positions can be read.
        final String binStr = Integer.toBinaryString(bean.value);
        StringBuilder builder = new StringBuilder();
        // The loop appends 4 minus the length in zeros when the string is shorter than four
        // characters. For "100" it runs once, for i equal to 3, giving "0100".
        for (int i = binStr.length(); i <=3 ; i++) {
            builder.append("0");
        }
        String tempStr = builder.append(binStr).toString();
        // Index 3 is the lowest bit, so reading "0100" gives abnormal on, grams, connect off and
        // buy on, the reverse of the packing in commitSetting.
        boolean check1 = tempStr.charAt(3)=='0';
        boolean check2 = tempStr.charAt(2)=='0';
        boolean check3 = tempStr.charAt(1)=='0';
        boolean check4 = tempStr.charAt(0)=='0';
        mAbnormalCheckbox.setChecked(check1,false);
        mConnectCheckbox.setChecked(check3,false);
        mBuyStapleFoodCheckbox.setChecked(check4,false);
        mCheckUnitGram = check2;
        // The link rows are only ever made visible here; a result without a URL leaves them as
        // they were.
        if (!TextUtils.isEmpty(bean.aboutUrl)){
            mAboutBowlLayout.setVisibility(View.VISIBLE);
            mAboutBowlLayout.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    PublicWebViewActivity.launch(getActivity(), bean.aboutUrl, "");
                }
            });
        }
        // The buy row also requires LanguageUtil.isCNWithCountry, so with a buy URL but another
        // locale it keeps its layout state.
        if (!TextUtils.isEmpty(bean.buyUrl) && LanguageUtil.isCNWithCountry()){
            mBoughtBowlLayout.setVisibility(View.VISIBLE);
            mBoughtBowlLayout.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    PublicWebViewActivity.launch(getActivity(), bean.buyUrl, "");
                    HardwareStatistics.addStatisticEvent(10004049);
                }
            });
        }
    }


}
