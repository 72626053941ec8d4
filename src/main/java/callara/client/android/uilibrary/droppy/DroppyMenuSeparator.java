/*
 * A menu entry that acts as a non-clickable separator, with type 2 and id -1. Its view is created
 * once and cached in renderedView. Each render call then copies the four padding values onto that
 * view's margins.
 */
package callara.client.android.uilibrary.droppy;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class DroppyMenuSeparator extends DroppyMenuItemAbstract {

	protected int paddingLeft;
	protected int paddingTop;
	protected int paddingRight;
	protected int paddingBottom;

	/**
	 * All paddings stay 0 here, so render sets every margin to 0.
	 */
	public DroppyMenuSeparator() {
		super();
		this.type = 2;
		setId(-1);
		this.isClickable = false;
	}

	public DroppyMenuSeparator(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		this.type = 2;
		setId(-1);
		this.isClickable = false;
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.paddingRight = paddingRight;
		this.paddingBottom = paddingBottom;
	}

	@Override
	public View render(Context ctx) {
		if (renderedView == null) {
			renderedView = new DroppyMenuSeparatorView(ctx);
		}
		// The view must already carry LinearLayout.LayoutParams, or the cast or the margin writes
		// will fail.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) renderedView.getLayoutParams();
		// Margins are set again on every call, so a later change to the padding fields takes
		// effect on the cached view.
		lp.leftMargin = paddingLeft;
		lp.topMargin = paddingTop;
		lp.rightMargin = paddingRight;
		lp.bottomMargin = paddingBottom;
		return renderedView;
	}


}
