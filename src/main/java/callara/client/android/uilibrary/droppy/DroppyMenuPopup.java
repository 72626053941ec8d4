/*
 * The Builder collects entries in order, numbering menu items but not separators, and build can
 * wire the anchor's click to show. Each show builds a fresh container and PopupWindow around the
 * entries' cached views, which therefore have to be detached from the previous container first.
 * dismiss closes the current window and forgets it.
 */
package callara.client.android.uilibrary.droppy;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down menu shown under an anchor view, on a dark rounded panel. A click on an item
 * dismisses the menu and reports the item's id to the callback.
 */
public class DroppyMenuPopup {
    private final Context mContext;
    private final View mAnchor;
    private final List<DroppyMenuItemAbstract> mMenuItems;
    private final DroppyClickCallbackInterface mCallback;
    /**
     * Null until the first show and again after dismiss; only the latest window is kept.
     */
    private PopupWindow mPopupWindow;

    private DroppyMenuPopup(Context context, View anchor, List<DroppyMenuItemAbstract> menuItems,
                            DroppyClickCallbackInterface callback, boolean triggerOnAnchorClick) {
        mContext = context;
        mAnchor = anchor;
        mMenuItems = menuItems;
        mCallback = callback;
        if (triggerOnAnchorClick) {
            // Replaces any click listener already set on the anchor.
            anchor.setOnClickListener(v -> show(0, 0));
        }
    }

    /**
     * Shows the menu below the anchor, moved by (x, y) pixels.
     */
    public void show(int x, int y) {
        float density = mContext.getResources().getDisplayMetrics().density;
        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6333333);
        background.setCornerRadius(4 * density);
        container.setBackground(background);
        for (final DroppyMenuItemAbstract item : mMenuItems) {
            View view = item.render(mContext);
            // render returns the same cached view every time, and a view can have only one parent,
            // so it is taken out of the last show's container before addView.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            if (item.isClickable) {
                // The listener is set again on every show. dismiss runs first, so the menu is
                // already closed when the callback runs.
                view.setOnClickListener(v -> {
                    dismiss();
                    if (mCallback != null) {
                        mCallback.call(v, item.getId());
                    }
                });
            }
            container.addView(view);
        }
        mPopupWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new GradientDrawable());
        mPopupWindow.setOutsideTouchable(true);
        // Places the panel's top-left at the anchor's bottom-left, shifted by (x, y).
        mPopupWindow.showAsDropDown(mAnchor, x, y);
    }

    public void dismiss() {
        // Does nothing when no window from this popup is showing.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    public static class Builder {
        private final Context mContext;
        private final View mAnchor;
        private final List<DroppyMenuItemAbstract> mMenuItems = new ArrayList<>();
        private DroppyClickCallbackInterface mCallback;
        private boolean mTriggerOnAnchorClick = true;
        /**
         * The next id to hand out, advanced only by addMenuItem. Example: item, separator, item
         * gives ids 0 and 1.
         */
        private int mItemCount;

        public Builder(Context context, View anchor) {
            mContext = context;
            mAnchor = anchor;
        }

        public Builder triggerOnAnchorClick(boolean trigger) {
            mTriggerOnAnchorClick = trigger;
            return this;
        }

        /**
         * The item's id becomes its index among the items added so far, separators not counted.
         */
        public Builder addMenuItem(DroppyMenuItemAbstract item) {
            item.setId(mItemCount++);
            mMenuItems.add(item);
            return this;
        }

        public Builder addSeparator(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            mMenuItems.add(new DroppyMenuSeparator(paddingLeft, paddingTop, paddingRight, paddingBottom));
            return this;
        }

        public Builder setOnClick(DroppyClickCallbackInterface callback) {
            mCallback = callback;
            return this;
        }

        public DroppyMenuPopup build() {
            return new DroppyMenuPopup(mContext, mAnchor, mMenuItems, mCallback, mTriggerOnAnchorClick);
        }
    }
}
