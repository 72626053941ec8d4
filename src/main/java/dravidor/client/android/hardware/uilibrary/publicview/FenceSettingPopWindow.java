/*
 * Builds a popup at the bottom of the screen for fence settings: a switch, a row of five radius
 * choices in metres, and a link text that hands control to the callback. A radius tap recolours
 * the row at once and reports the index and the metres. show attaches the switch's listener again
 * after setting its checked state, so only user toggles reach onFenceCheckedChanged. A dismissal
 * from any cause calls onPopDismiss.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

/**
 * Bottom panel of the electric fence screen: a fence switch, a row of radii in metres and a link
 * to the Bluetooth walk mode.
 */
public class FenceSettingPopWindow extends PopupWindow {
    /**
     * Radius choices in metres. Their positions match mRadiusViews and the index reported to the
     * callback.
     */
    private static final int[] RADIUS = {10, 50, 100, 150, 200};

    private final SwitchCompat mSwitch;
    /**
     * Filled in the constructor's loop, one view per radius, in the same order as RADIUS.
     */
    private final TextView[] mRadiusViews = new TextView[RADIUS.length];
    private FenceSettingCallback mCallback;

    public FenceSettingPopWindow(Activity activity) {
        // The popup is focusable so it takes input, with full width and wrapped height.
        super(new LinearLayout(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout content = (LinearLayout) getContentView();
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = ScreenUtils.dp2px(activity, 16);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(Color.WHITE);

        mSwitch = new SwitchCompat(activity);
        mSwitch.setShowText(false);
        mSwitch.setText(R.string.fence_setting_switch);
        content.addView(mSwitch);

        LinearLayout radiusRow = new LinearLayout(activity);
        radiusRow.setPadding(0, padding, 0, 0);
        for (int i = 0; i < RADIUS.length; i++) {
            // Copied to a final local so each click listener keeps its own index.
            final int index = i;
            TextView radiusView = new TextView(activity);
            radiusView.setText(RADIUS[i] + "m");
            radiusView.setGravity(Gravity.CENTER);
            radiusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Highlighting comes before the callback, so the row is already updated when
                    // the callback runs.
                    selectRadius(RADIUS[index]);
                    if (mCallback != null) {
                        mCallback.onFenceRadiusSelected(index, RADIUS[index]);
                    }
                }
            });
            // Equal weights split the row evenly among the five radii.
            radiusRow.addView(radiusView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mRadiusViews[i] = radiusView;
        }
        content.addView(radiusRow);

        TextView switchMode = new TextView(activity);
        switchMode.setText(R.string.fence_switch_to_blue_walk);
        switchMode.setTextColor(0xff507daf);
        switchMode.setPadding(0, padding, 0, 0);
        switchMode.setGravity(Gravity.CENTER);
        switchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    // Passes the clicked link view on; the popup is not dismissed here.
                    mCallback.switchToBlueWalk(v);
                }
            }
        });
        content.addView(switchMode);

        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mCallback != null) {
                    mCallback.onPopDismiss();
                }
            }
        });
    }

    public void setmCallback(FenceSettingCallback callback) {
        mCallback = callback;
    }

    private void selectRadius(int radius) {
        for (int i = 0; i < RADIUS.length; i++) {
            // At most one view matches a radius from RADIUS. A value not in the list, such as 75,
            // leaves every view in the unselected colour.
            mRadiusViews[i].setTextColor(RADIUS[i] == radius ? 0xfff2473d : 0xff999999);
        }
    }

    /**
     * The switch is set before its listener is attached, so showing reports no change.
     */
    public void show(View anchor, boolean enabled, int radius) {
        // Removing the listener first stops setChecked from reporting the change made in code.
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(enabled);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mCallback != null) {
                    mCallback.onFenceCheckedChanged(buttonView, isChecked);
                }
            }
        });
        // radius is in metres and is matched against the RADIUS values, not used as an index.
        selectRadius(radius);
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public boolean isShow() {
        return isShowing();
    }

    public interface FenceSettingCallback {
        void onFenceCheckedChanged(CompoundButton buttonView, boolean isChecked);

        void onFenceRadiusSelected(int index, int value);

        void switchToBlueWalk(View view);

        void onPopDismiss();
    }
}
