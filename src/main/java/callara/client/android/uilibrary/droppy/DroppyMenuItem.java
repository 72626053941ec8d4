/*
 * Builds its TextView on the first render and caches it in renderedView, so every later show of
 * the popup reuses that same view. The icon, if any, is a left compound drawable set 8dp from the
 * title.
 */
package callara.client.android.uilibrary.droppy;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Menu row: an icon left of the title, in the given text color ("#rrggbb") and size (sp).
 */
public class DroppyMenuItem extends DroppyMenuItemAbstract {
    private final String title;
    private final int iconRes;
    private final String textColor;
    private final int textSizeSp;

    public DroppyMenuItem(String title, int iconRes, String textColor, int textSizeSp) {
        this.type = 1;
        this.title = title;
        this.iconRes = iconRes;
        this.textColor = textColor;
        this.textSizeSp = textSizeSp;
    }

    @Override
    public View render(Context context) {
        if (renderedView == null) {
            float density = context.getResources().getDisplayMetrics().density;
            TextView view = new TextView(context);
            view.setText(title);
            // Color.parseColor throws IllegalArgumentException on the first render if the string
            // can't be parsed.
            view.setTextColor(Color.parseColor(textColor));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            view.setGravity(Gravity.CENTER_VERTICAL);
            // An iconRes of 0 means no icon and no drawable padding.
            if (iconRes != 0) {
                view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                view.setCompoundDrawablePadding(Math.round(8 * density));
            }
            // 16dp on the sides and 10dp top and bottom; at density 2 that is 32px and 20px.
            int h = Math.round(16 * density);
            int v = Math.round(10 * density);
            view.setPadding(h, v, h, v);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            renderedView = view;
        }
        return renderedView;
    }
}
