/*
 * DialogFragment that shows a text block with a sure link, as a full-width sheet at the bottom of
 * the screen. The Builder collects the content, stores it in the fragment's arguments and shows
 * the fragment with the class's simple name as its tag. onCreateDialog later reads the arguments
 * back to build the view. The sure text only dismisses, and no result is reported.
 */
package dravidor.client.android.hardware.uilibrary.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

/**
 * Bottom sheet showing a block of text and a confirm button that closes it.
 */
public class CustomBottomView extends DialogFragment {
    /**
     * Arguments key shared by Builder.show, which writes it, and onCreateDialog, which reads it.
     */
    private static final String ARG_CONTENT = "content";

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = ScreenUtils.dp2px(context, 16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(context);
        // Missing arguments leave the text empty instead of throwing.
        text.setText(getArguments() == null ? null : getArguments().getCharSequence(ARG_CONTENT));
        content.addView(text);
        TextView sure = new TextView(context);
        sure.setText(R.string.sure);
        sure.setGravity(Gravity.CENTER);
        sure.setPadding(0, padding, 0, 0);
        sure.setTextColor(0xff507daf);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        content.addView(sure);

        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // A transparent window background removes the default dialog frame, so the white content
        // alone forms the sheet.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        // Applied after setContentView: full width, with height following the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public static class Builder {
        private final FragmentManager mFragmentManager;
        private CharSequence mContent;

        Builder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public Builder setContent(CharSequence content) {
            mContent = content;
            return this;
        }

        public CustomBottomView show() {
            CustomBottomView view = new CustomBottomView();
            Bundle args = new Bundle();
            args.putCharSequence(ARG_CONTENT, mContent);
            // The content is passed as arguments rather than a field, so it is restored when the
            // system recreates the fragment.
            view.setArguments(args);
            view.show(mFragmentManager, CustomBottomView.class.getSimpleName());
            return view;
        }
    }
}
