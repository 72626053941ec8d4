/*
 * Horizontal banner with a 20 dp progress view and a message, created hidden. show resets the
 * progress to zero, sets the message and makes the banner visible. setProgress and setMessage then
 * update it, hide removes it from the layout, and release is passed on to the progress view.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.ui.bowl.view.BowlDataSyncProgressView;

/**
 * Device sync banner: a progress ring and a message, hidden until show is called.
 */
public class DataSyncView extends LinearLayout {
    private final BowlDataSyncProgressView mProgressView;
    private final TextView mMessageView;

    public DataSyncView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = ScreenUtils.dp2px(context, 20);
        mProgressView = new BowlDataSyncProgressView(context);
        addView(mProgressView, new LayoutParams(size, size));
        mMessageView = new TextView(context);
        // The gap between the ring and the text is half the ring size, which is 10 dp.
        mMessageView.setPadding(size / 2, 0, 0, 0);
        addView(mMessageView);
        setVisibility(GONE);
    }

    public void show(String message) {
        // The two-argument form with false is used only for this reset; later updates go through
        // the one-argument setProgress.
        mProgressView.setProgress(0, false);
        mMessageView.setText(message);
        setVisibility(VISIBLE);
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
    }

    public void setProgress(int progress) {
        mProgressView.setProgress(progress);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void release() {
        mProgressView.release();
    }
}
