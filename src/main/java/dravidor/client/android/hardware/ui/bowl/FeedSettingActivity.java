/*
 * Lets the user edit a pet's dietary range as two whole-number gram values and upload them. launch
 * passes the pet id and the current range as "up-down" text. onSafeCreate splits that text into
 * mUpRange and mDownRange, builds the title bar and views, then writes both numbers into the edit
 * fields. Input filters keep each field to text that parses as an int, and a tap on each
 * surrounding layout focuses its field and raises the keyboard. The title bar's right action
 * checks both values, sends them through BowlController, and on success posts a FeedSettingEvent
 * with the new range text and closes.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.LogUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.FeedSettingEvent;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class FeedSettingActivity extends PetstarActivity {
    /**
     * Holds the pending upload so that dismissing the progress dialog can cancel it; it is cleared
     * on success.
     */
    private Controller mUploadController;
    private long mPetId;
    private TextView mUpUnitText;
    private EditText mUpFloatText;
    private TextView mDownUnitText;
    private EditText mDownFloatText;
    private View mUpFloatLayout;
    private View mDownFloatLayout;
    /**
     * Both hold the range parsed at start-up, or zero when no range text was passed. They only
     * seed the fields, since saving reads the fields again.
     */
    private int mUpRange;
    private int mDownRange;

    /**
     * The range is passed in the same "up-down" form that a successful save posts back, for
     * example "20-30".
     */
    public static void launch(Activity activity, long pedId, String dietaryRange) {
        Intent mIntent = new Intent(activity, FeedSettingActivity.class);
        mIntent.putExtra("petId", pedId);
        mIntent.putExtra("dietaryRange", dietaryRange);
        activity.startActivity(mIntent);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_setting);
        // Falls back to 0 when the intent has no pet id extra.
        mPetId = getIntent().getLongExtra("petId", 0L);
        String dietaryRange = getIntent().getStringExtra("dietaryRange");
        String[] dietaryRanges;
        // A missing or empty range leaves both fields showing 0.
        if (TextUtils.isEmpty(dietaryRange)) {
            mDownRange = 0;
            mUpRange = 0;
        } else {
            try {
                // Splitting "20-30" on the hyphen gives "20" and "30", so mUpRange becomes 20 and
                // mDownRange becomes 30; the first part goes to the up field.
                dietaryRanges = dietaryRange.split("-");
            } catch (Exception e) {
                dietaryRanges = new String[2];
            }

            mUpRange = Integer.parseInt(dietaryRanges[0]);
            mDownRange = Integer.parseInt(dietaryRanges[1]);
        }
        // The views must exist before refreshFeedSettingUI writes into the edit fields, so these
        // three calls must run in this order.
        initTitleBar();
        initView();
        refreshFeedSettingUI();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
    }

    private void refreshFeedSettingUI() {
        String upText = String.valueOf(getValueByUnit(mUpRange));
        String downText = String.valueOf(getValueByUnit(mDownRange));
        mUpFloatText.setText(upText);
        mDownFloatText.setText(downText);
        // Places the cursor after the last digit so that typing appends to the value.
        mUpFloatText.setSelection(TextUtils.isEmpty(upText) ? 0 : upText.length());
        mDownFloatText.setSelection(!TextUtils.isEmpty(downText) ? downText.length() : 0);
    }

    private void initView() {
        mUpFloatText = (EditText) findViewById(R.id.up_float_value);
        mDownFloatText = (EditText) findViewById(R.id.down_float_value);
        mUpUnitText = (TextView) findViewById(R.id.up_float_unit);
        mDownUnitText = (TextView) findViewById(R.id.down_float_unit);
        mUpUnitText.setText(R.string.unit_g);
        mDownUnitText.setText(R.string.unit_g);

        // The number input class brings up a digit keyboard, and the filters below still check
        // each edit.
        mUpFloatText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mDownFloatText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Each edit first passes a ten-character limit, then a filter that appends the incoming
        // text to the whole current text and tries to parse the result as an int. If parsing
        // fails, the insertion is replaced with nothing. For example, with "99999" present, typing
        // "99999" forms "9999999999", which is above the int maximum of 2147483647, so the
        // keystroke is dropped. Deletions arrive with an empty source and pass through unchanged.
        mUpFloatText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                LogUtils.e("xyz", "filter,CharSequence = " + source + " ,start = " + start + " ,end = " + end + " ,dest = " + dest.toString() + " ,dstart = " + dstart + " ,dend = " + dend);
                if (TextUtils.isEmpty(source)) {
                    source = "";
                } else {
                    // The candidate is always the full old text followed by the new characters,
                    // whatever position dstart marks.
                    String s = dest.toString() + source;
                    LogUtils.e("xyz", "s = " + s);
                    int i = 0;
                    try {
                        i = Integer.valueOf(s);
                    } catch (Exception e) {
                        LogUtils.e("xyz", "Exception------->");
                        source = "";
                        return source;
                    }
                    LogUtils.e("xyz", "i = " + i);
                }
                return source;
            }
        }});
        // Applies the same length and parse rules to the down field.
        mDownFloatText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                LogUtils.e("xyz", "filter,CharSequence = " + source + " ,start = " + start + " ,end = " + end + " ,dest = " + dest.toString() + " ,dstart = " + dstart + " ,dend = " + dend);
                if (TextUtils.isEmpty(source)) {
                    source = "";
                } else {
                    String s = dest.toString() + source;
                    LogUtils.e("xyz", "s = " + s);
                    int i = 0;
                    try {
                        i = Integer.valueOf(s);
                    } catch (Exception e) {
                        LogUtils.e("xyz", "Exception------->");
                        source = "";
                        return source;
                    }
                    LogUtils.e("xyz", "i = " + i);
                }
                return source;
            }
        }});

        mUpFloatLayout = findViewById(R.id.up_float_layout);
        mDownFloatLayout = findViewById(R.id.down_float_layout);
        // Each layout gets its own detector, whose listener knows which layout to hit-test and
        // which field to focus.
        final GestureDetector upDetector = new GestureDetector(getContext(), new GestureListener(findViewById(R.id.up_float_layout),
                mUpFloatText));
        final GestureDetector downDetector = new GestureDetector(getContext(), new GestureListener(findViewById(R.id.down_float_layout),
                mDownFloatText));
        // Returns the detector's result, so the layout takes the whole touch stream once onDown
        // has returned true.
        mUpFloatLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return upDetector.onTouchEvent(event);
            }
        });
        mDownFloatLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return downDetector.onTouchEvent(event);
            }
        });
    }


    /**
     * Returns the number as decimal text with no scaling, so 25 shows as "25".
     */
    public String getValueByUnit(int value) {
        return String.valueOf(value);
    }


    //初始化顶部标题条
    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        //设置左View显示返回
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
        //设置居中文字
        mTitleBar.setTitleView(getString(R.string.dietary_range));
        //设置右边文字
        mTitleBar.setRightView(getString(R.string.pet_text_1303));
        //右边点击事件
        mTitleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Saving reads the fields rather than mUpRange or mDownRange, so the values sent
                // are whatever the user has typed since start-up.
                int upInt;
                int downInt;
                try {
                    // An empty field, or text that is not an int, raises NumberFormatException and
                    // shows an input tip instead of saving.
                    upInt = Integer.valueOf(mUpFloatText.getText().toString());
                    downInt = Integer.valueOf(mDownFloatText.getText().toString());
                } catch (NumberFormatException e) {
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_2117));
                    return;
                }

                // Both values must be nonzero and the down value must be greater than the up
                // value. For example, 20 and 30 pass, while 30 and 20, or 20 and 20, are refused
                // with a tip.
                if (downInt == 0 || upInt == 0) {
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.the_floating_value_must_be_greater_than_zero));
                    return;
                }
                if (downInt <= upInt) {
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.the_floating_value_tip));
                    return;
                }
                HardwareStatistics.addStatisticEvent(10004043);
                // Final copies let the callback build the posted range text from the exact values
                // that were sent.
                final int finalUpInt = upInt;
                final int finalDownInt = downInt;
                mUploadController = BowlController.getInstance().setFeedSetting(getLoginAccount(), mPetId, upInt, downInt, new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                        // Dismissing the progress dialog while mUploadController is still set
                        // cancels the request.
                        getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_800), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (mUploadController != null) {
                                    cancelController(mUploadController);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        // On failure the screen stays open and shows the error detail, so the user
                        // can try again.
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), error.getDetail());
                    }

                    @Override
                    public void onNext(Controller controller, Boolean result) {
                        super.onNext(controller, result);
                        getDialogModule().dismissDialog();
                        mUploadController = null;
                        // Other screens receive the new range as "up-down" text, for example
                        // "20-30", before this screen closes.
                        EventBusUtil.getInstance().getCommonEventBus().post(new FeedSettingEvent(mPetId, finalUpInt + "-" + finalDownInt));
                        finish();
                    }
                });
            }
        });

    }


    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
    }

    /**
     * Turns a tap on a layout into focus plus a soft keyboard for the layout's edit field.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        View touchedView;
        View clickedView;

        GestureListener(View touchView, View clickView) {
            touchedView = touchView;
            clickedView = clickView;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only a tap whose x lies strictly between the layout's left and right edges moves
            // focus and requests the keyboard.
            if (isClick(e)) {
                clickedView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(clickedView, InputMethodManager.SHOW_IMPLICIT);
            }
            return super.onSingleTapUp(e);
        }

        private boolean isClick(MotionEvent event) {
            float x = event.getX();
            // The x value comes from getX of the tap event, and the bounds are the touched
            // layout's left and right.
            return x > touchedView.getLeft() && x < touchedView.getRight();
        }
    }
}
