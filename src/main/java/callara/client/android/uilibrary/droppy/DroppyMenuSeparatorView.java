/*
 * A plain View that fills the menu's width. Its height is half the density rounded, and at least
 * 1px, so density 3 gives 2px.
 */
package callara.client.android.uilibrary.droppy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Thin full-width line between menu items.
 */
public class DroppyMenuSeparatorView extends View {

    public DroppyMenuSeparatorView(Context context) {
        super(context);
        setBackgroundColor(0x33FFFFFF);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, Math.round(context.getResources().getDisplayMetrics().density / 2))));
    }
}
