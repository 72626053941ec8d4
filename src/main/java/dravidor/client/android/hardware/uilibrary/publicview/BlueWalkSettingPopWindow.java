/*
 * Builds its content in code: a switch and a tappable text line on a white vertical panel shown at
 * the bottom of the screen. Switch toggles, taps on the fence text and every dismissal go to one
 * callback. Each use checks the callback for null, so with none set the window still works but
 * reports nothing. show must be given the current state each time it opens.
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
 * Bottom panel of the Bluetooth walk screen: a switch for Bluetooth walk and a link to the
 * electric fence mode.
 */
public class BlueWalkSettingPopWindow extends PopupWindow {
    private final SwitchCompat mSwitch;
    private BlueWalkSettingCallback mCallback;

    public BlueWalkSettingPopWindow(Activity activity) {
        // The final argument makes the window focusable, so it takes input while open.
        super(new LinearLayout(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout content = (LinearLayout) getContentView();
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = ScreenUtils.dp2px(activity, 16);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(Color.WHITE);

        mSwitch = new SwitchCompat(activity);
        mSwitch.setShowText(false);
        mSwitch.setText(R.string.blue_walk_setting_switch);
        content.addView(mSwitch);

        TextView switchMode = new TextView(activity);
        switchMode.setText(R.string.blue_walk_switch_to_fence);
        switchMode.setTextColor(0xff507daf);
        switchMode.setPadding(0, padding, 0, 0);
        switchMode.setGravity(Gravity.CENTER);
        switchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.switchToElectricFence(v);
                }
            }
        });
        content.addView(switchMode);

        // A background drawable is set together with setOutsideTouchable(true), so a touch outside
        // the panel dismisses it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        // Every dismissal, by an outside touch or by a call to dismiss, reaches onPopDismiss.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mCallback != null) {
                    mCallback.onPopDismiss();
                }
            }
        });
    }

    public void setCallback(BlueWalkSettingCallback callback) {
        mCallback = callback;
    }

    /**
     * The switch is set before its listener is attached, so showing reports no change.
     */
    public void show(View anchor, boolean enabled) {
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(enabled);
        // A new listener replaces the old one on each show, and only the user's toggles after this
        // point reach onBlueWalkCheckedChanged.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mCallback != null) {
                    mCallback.onBlueWalkCheckedChanged(buttonView, isChecked);
                }
            }
        });
        // The panel sits at the bottom of the anchor's window with no offset; the anchor only
        // supplies that window.
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public boolean isShow() {
        return isShowing();
    }

    public interface BlueWalkSettingCallback {
        void onBlueWalkCheckedChanged(CompoundButton buttonView, boolean isChecked);

        void switchToElectricFence(View view);

        void onPopDismiss();
    }
}
