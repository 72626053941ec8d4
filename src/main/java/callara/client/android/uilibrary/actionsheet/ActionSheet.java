/*
 * Bottom-sheet dialog built entirely in code, with no layout XML. The Builder puts the titles and
 * the outside-touch flag into fragment arguments, shows the fragment and hands it the listener
 * directly. onCreateDialog reads those arguments to build a white rounded block of options and a
 * separate cancel block in a transparent, full-width window at the bottom. Option clicks clear the
 * cancel flag before dismissing, so onDismiss can report which way the sheet closed.
 */
package callara.client.android.uilibrary.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * iOS-style sheet at the bottom of the screen: a block of option buttons and a separate cancel
 * button. Options report their index; any dismissal reports whether it was a cancel (cancel
 * button, back, or a touch outside when allowed) rather than an option.
 */
public class ActionSheet extends DialogFragment {
    /**
     * Argument keys: Builder.show writes the Bundle and onCreateDialog reads it, so both sides
     * must use these same keys.
     */
    private static final String ARG_CANCEL_TITLE = "cancel_title";
    private static final String ARG_OTHER_TITLES = "other_titles";
    private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside";

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    /**
     * Assigned by Builder.show right after construction; it may be null, and every use checks for
     * that.
     */
    private ActionSheetListener mListener;
    /**
     * Starts true, so any dismissal without an option click before it counts as a cancel.
     */
    private boolean mIsCancel = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        // Sizes are dp values converted by hand. With density 2.0, the 8 dp margin and corner
        // radius are 16 px, and buttons are at least 96 px tall.
        float density = context.getResources().getDisplayMetrics().density;
        int margin = Math.round(8 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin, 0, margin, margin);
        LinearLayout options = new LinearLayout(context);
        options.setOrientation(LinearLayout.VERTICAL);
        options.setBackground(roundRect(density));
        root.addView(options);
        // A null title array adds no option buttons, so only the cancel block carries a label.
        String[] titles = args.getStringArray(ARG_OTHER_TITLES);
        for (int i = 0; titles != null && i < titles.length; i++) {
            // Dividers go between options and never above the first; each is a 1 px light grey
            // line.
            if (i > 0) {
                View line = new View(context);
                line.setBackgroundColor(0xFFDDDDDD);
                options.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            // Copied into a final local so each click lambda keeps its own index.
            final int index = i;
            TextView button = createButton(context, titles[i], 0xFF007AFF, density);
            button.setOnClickListener(v -> {
                // Cleared before dismiss because onDismiss reads it. The listener first gets the
                // click, then onDismiss with isCancel false.
                mIsCancel = false;
                if (mListener != null) {
                    mListener.onOtherButtonClick(this, index);
                }
                dismiss();
            });
            options.addView(button);
        }
        // Cancel only dismisses, which leaves mIsCancel true. It gets its own rounded background,
        // set apart from the options by the top margin.
        TextView cancel = createButton(context, args.getString(ARG_CANCEL_TITLE), 0xFF007AFF, density);
        cancel.setBackground(roundRect(density));
        cancel.setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = margin;
        root.addView(cancel, lp);

        Dialog dialog = new Dialog(context);
        // No title bar, so the window holds only the two blocks.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // False unless the Builder set it; the back key still cancels the sheet either way.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE));
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets only the rounded white blocks show; bottom
            // gravity and MATCH_PARENT width pin the sheet to the bottom edge.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private static GradientDrawable roundRect(float density) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(8 * density);
        return drawable;
    }

    /**
     * Every button here gets the same blue, 17 sp centred text and a 48 dp minimum height.
     */
    private static TextView createButton(Context context, String title, int color, float density) {
        TextView button = new TextView(context);
        button.setText(title);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(Math.round(48 * density));
        return button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first, so the fragment's own dismissal handling is done before the listener
        // is told.
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss(this, mIsCancel);
        }
    }

    public static class Builder {
        private final FragmentManager mFragmentManager;
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles;
        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;

        public Builder(Context context, FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mOtherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Creates a new fragment on each call, always tagged "actionSheet". show commits a
         * fragment transaction, so the dialog appears after that runs, not within this call.
         */
        public ActionSheet show() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_TITLE, mCancelButtonTitle);
            args.putStringArray(ARG_OTHER_TITLES, mOtherButtonTitles);
            args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside);
            ActionSheet actionSheet = new ActionSheet();
            actionSheet.setArguments(args);
            actionSheet.mListener = mListener;
            actionSheet.show(mFragmentManager, "actionSheet");
            return actionSheet;
        }
    }
}
