package callara.client.android.sharelib;

import android.widget.PopupWindow;

/**
 * Popup holding the share actions; its owner asks isShowing() and dismiss() on back press.
 */
public class ActionShareView extends PopupWindow {
}
