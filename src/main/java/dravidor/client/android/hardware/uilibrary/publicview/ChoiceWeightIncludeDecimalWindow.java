/*
 * Builds a full-width popup at the bottom of the screen for choosing a weight with one decimal: a
 * whole-number wheel from 0 to MAX_WEIGHT, a dot label, a tenths wheel from 0 to 9, and a kg
 * label. show converts the current weight to tenths to place both wheels. The sure text recombines
 * the wheels into a float and passes it to the listener before closing, while cancel only closes.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

/**
 * Bottom weight picker in kg with one decimal: a wheel for the whole part and one for tenths.
 */
public class ChoiceWeightIncludeDecimalWindow extends PopupWindow {
    /**
     * Upper bound of the whole-kg wheel; show also clamps the initial weight to this many
     * kilograms.
     */
    private static final int MAX_WEIGHT = 150;

    private final NumberPicker mIntegerPicker;
    private final NumberPicker mDecimalPicker;
    private OnChoiceWeightListener mListener;

    public ChoiceWeightIncludeDecimalWindow(Activity activity) {
        super(new LinearLayout(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout content = (LinearLayout) getContentView();
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(activity);
        int padding = ScreenUtils.dp2px(activity, 12);
        header.setPadding(padding, padding, padding, padding);
        TextView cancel = new TextView(activity);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView sure = new TextView(activity);
        sure.setText(R.string.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Working in tenths keeps the sum an exact integer before the single division:
                    // 12 and 7 give 127, which becomes 12.7f.
                    mListener.onChoiceWeight(ChoiceWeightIncludeDecimalWindow.this, (mIntegerPicker.getValue() * 10 + mDecimalPicker.getValue()) / 10f);
                }
                dismiss();
            }
        });
        // Weight 1 on cancel pushes sure to the far right of the header.
        header.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(sure);
        content.addView(header);

        LinearLayout wheels = new LinearLayout(activity);
        // Centres the wheels and labels, which keep their natural widths.
        wheels.setGravity(Gravity.CENTER);
        mIntegerPicker = new NumberPicker(activity);
        mIntegerPicker.setMinValue(0);
        mIntegerPicker.setMaxValue(MAX_WEIGHT);
        // Keeps the wheel's inner text field from taking focus, so no keyboard appears.
        mIntegerPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        wheels.addView(mIntegerPicker);
        TextView point = new TextView(activity);
        point.setText(".");
        wheels.addView(point);
        mDecimalPicker = new NumberPicker(activity);
        mDecimalPicker.setMinValue(0);
        mDecimalPicker.setMaxValue(9);
        mDecimalPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        wheels.addView(mDecimalPicker);
        TextView unit = new TextView(activity);
        unit.setText("kg");
        wheels.addView(unit);
        content.addView(wheels);

        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public void setChoiceWeightListener(OnChoiceWeightListener listener) {
        mListener = listener;
    }

    public void show(View anchor, float current) {
        // Rounds to tenths and then clamps to 0..1500: 62.46 becomes 625, giving wheels 62 and 5.
        // A negative weight shows 0.0, and 200 shows 150.0.
        int tenths = Math.max(0, Math.min(MAX_WEIGHT * 10, Math.round(current * 10)));
        mIntegerPicker.setValue(tenths / 10);
        mDecimalPicker.setValue(tenths % 10);
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public interface OnChoiceWeightListener {
        void onChoiceWeight(ChoiceWeightIncludeDecimalWindow choiceWeightWindow, float weight);
    }
}
