/*
 * Edits the login account's birthday and shows the resulting age. The starting date is the stored
 * birthday, or today when it is unset; tapping the age row opens a ChoiceDayWindow, and a pick
 * updates the date fields, the millisecond time and the age shown. Save in the title bar sends the
 * date string through UserController only after a pick and then closes, while an account with no
 * birthday and no pick gets a toast and stays.
 */
package dravidor.client.android.hardware.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.uilibrary.publicview.ChoiceDayWindow;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class EditAgeActivity extends PetstarActivity {

    /**
     * Birthday in milliseconds; 0 is taken as "never set" and is what the age display is computed
     * from.
     */
    private long mAgeTime;
    /**
     * Date parts that seed the picker and build mBirthdayStr.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;
    /**
     * Built without zero padding, e.g. "1990-3-7"; this is the value sent to updateAge.
     */
    private String mBirthdayStr;
    /**
     * Set by any pick; save sends an update only when this is true.
     */
    private boolean mIsChoiceAge;

    private LinearLayout mAgeLayoutView;
    private TextView mAgeView;

    public static void launch(Activity context) {
        if (context != null) {
            context.startActivity(new Intent(context, EditAgeActivity.class));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_age);
        mAgeLayoutView = (LinearLayout)findViewById(R.id.age_layout);
        mAgeView = (TextView)findViewById(R.id.age);


        initTitleBar();
        setListener();

        Account account = getLoginAccount();
        mAgeTime = account.getBirthday();

        // An unset birthday opens the picker on today's date while mAgeTime stays 0.
        if (mAgeTime == 0) {
            mCurrentYear = TimeUtils.getYear(System.currentTimeMillis());
            mCurrentMonth = TimeUtils.getMonth(System.currentTimeMillis());
            mCurrentDay = TimeUtils.getDay(System.currentTimeMillis());
        } else {
            mCurrentYear = TimeUtils.getYear(mAgeTime);
            mCurrentMonth = TimeUtils.getMonth(mAgeTime);
            mCurrentDay = TimeUtils.getDay(mAgeTime);
        }

        mBirthdayStr = mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay;
    }

    private void setListener() {
        mAgeLayoutView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(
                        getActivity(), PetStringUtil.getString(R.string.pet_text_873));
                choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                    @Override
                    public void onChoice(ChoiceDayWindow window, int year, int month, int day) {
                        mIsChoiceAge = true;
                        mCurrentYear = year;
                        mCurrentMonth = month;
                        mCurrentDay = day;

                        try {
                            // SimpleDateFormat parsing ignores the letter count for these
                            // separated numbers, so "1990-3-7" parses to local midnight of that
                            // day.
                            mBirthdayStr = mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay;
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                            mAgeTime = formatter.parse(mBirthdayStr).getTime();

                            refreshAccountInfo();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The picker opens on the current date parts, so a second pick starts from the
                // first.
                choiceDayWindow.show(findViewById(R.id.root_layout), mCurrentYear, mCurrentMonth, mCurrentDay);

            }
        });

    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Shows the age from the stored birthday once the screen is created.
        refreshAccountInfo();
    }

    private void initTitleBar(){
        TitleBar titleBar = (TitleBar)findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_1406));
        titleBar.setRightView(PetStringUtil.getString(R.string.pet_text_1303));
        titleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                save();
            }
		});

        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    private void save(){
        // 从来没有设置过年龄,再首次设置时重新设置年龄
        if (getLoginAccount().getBirthday() != 0 || mIsChoiceAge) {
            if (mIsChoiceAge) {
                UserController.getInstance().updateAge(getLoginAccount(), mBirthdayStr, new Listener<Boolean>() {
                    @Override
                    public void onNext(Controller controller, Boolean value) {
                        super.onNext(controller, value);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        ToastUtils.show(getActivity(), error.getDetail());
                    }
                });
            }
            // Closes without waiting for the request, so an error toast appears after the screen
            // is gone.
            finish();
        } else {
            ToastUtils.show(getActivity(), PetStringUtil.getString(R.string.pet_text_469));
        }
    }

    private void refreshAccountInfo() {
        int age = PetTimeUtils.getUserAge(mAgeTime);
        // A non-positive age shows an empty field instead of a number.
        if (age <= 0) {
            mAgeView.setText("");
        } else {
            mAgeView.setText(String.format(PetStringUtil.getString(R.string.pet_text_812), age));
        }
    }

}
