/*
 * Wraps InputMethodManager to show and hide the keyboard for a view, and tracks keyboard
 * visibility with one global layout listener per window. listenKeyBoard stores that listener as
 * the tag of the window's root view, and clearKeyBoardListener reads it back from there. The two
 * calls must therefore be given views of the same window, and no other code may use that tag.
 */
package callara.client.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard and reports its appearance through layout changes of the
 * window.
 */
public class KeyBoardUtils {

    private KeyBoardUtils() {
    }

    public interface OnKeyBoardListener {
        void onKeyBoardShow(int keyBoardHeight);

        void onKeyBoardHide();
    }

    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // Falls back to the decor view when nothing has focus, because hiding needs a window
        // token.
        hideSoftInput(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // Focus is taken first because the keyboard attaches to the focused view;
            // SHOW_IMPLICIT is only a request that the system may ignore.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The root view of the activity's content.
     */
    public static View getActivityRoot(Activity activity) {
        // Casts the android.R.id.content container to ViewGroup and returns its first child, the
        // view set by setContentView; gives null before any content is set.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Replaces any listener of the same window. The keyboard counts as shown while the visible
     * part of the window is more than a quarter of the window height shorter than the window.
     */
    public static void listenKeyBoard(final View root, final OnKeyBoardListener listener) {
        // Removing the old listener first keeps a second call from leaving two listeners reporting
        // for one window.
        clearKeyBoardListener(root);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0, so the first layout without a keyboard reports nothing; each later
            // change is reported once.
            private int mLastHeight;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int windowHeight = root.getRootView().getHeight();
                int height = windowHeight - visible.bottom;
                // Gaps up to a quarter of the window count as 0, which keeps navigation bars out.
                // With a 1920 window, bottom 1794 gives 126, below 480, so hidden; bottom 1000
                // gives 920, so shown with 920.
                int keyBoardHeight = height > windowHeight / 4 ? height : 0;
                if (keyBoardHeight == mLastHeight) {
                    return;
                }
                mLastHeight = keyBoardHeight;
                if (keyBoardHeight > 0) {
                    listener.onKeyBoardShow(keyBoardHeight);
                } else {
                    listener.onKeyBoardHide();
                }
            }
        };
        // Kept as the tag of the window's top view, so any view of that window can clear it.
        root.getRootView().setTag(layoutListener);
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Stops the listener set by listenKeyBoard on the window that holds view.
     */
    @SuppressWarnings("deprecation")
    public static void clearKeyBoardListener(View view) {
        View top = view.getRootView();
        if (top.getTag() instanceof ViewTreeObserver.OnGlobalLayoutListener) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(
                    (ViewTreeObserver.OnGlobalLayoutListener) top.getTag());
            top.setTag(null);
        }
    }
}
