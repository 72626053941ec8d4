/*
 * Extends EditText with a clear icon on the right that appears only while the field is focused and
 * non-empty. Text changes and focus changes both call updateClearIcon, which swaps the right
 * compound drawable in or out and keeps the other three. onTouchEvent treats a finger lifted over
 * that icon's column as a request to clear.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import dravidor.client.android.hardware.R;

/**
 * EditText with a clear icon at the right while it has focus and text; tapping the icon empties
 * the field.
 */
public class ClearEditText extends EditText {
    private Drawable mClearDrawable;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearDrawable = ContextCompat.getDrawable(context, R.drawable.ic_delete_x);
        // Drawables set with setCompoundDrawables need explicit bounds, and here they are the
        // icon's natural size.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Sets the initial state, including for any text that came from XML attributes.
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    private void updateClearIcon() {
        // Called from the super constructor's setText too, before the drawable exists.
        if (mClearDrawable == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        boolean show = hasFocus() && length() > 0;
        // Keeps the left, top and bottom drawables and toggles only the right one.
        setCompoundDrawables(drawables[0], drawables[1], show ? mClearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit test uses only x, so a lift anywhere in the icon's column, measured in from the
        // right padding edge, clears the text. It applies only while the icon is shown.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth()) {
            // Setting empty text fires afterTextChanged, which hides the icon again.
            setText("");
            // Returning true without calling super stops the base class from handling this tap any
            // further.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
