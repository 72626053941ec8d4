/*
 * Holds the backspace entry that each emoji page adds as its last cell.
 */
package dravidor.client.android.hardware.ui.face.emoji;

import dravidor.client.android.hardware.R;

public class Other {
	public static final Emojicon[] DATA = new Emojicon[]{
			Emojicon.fromResource(R.drawable.sym_keyboard_delete_holo_dark, -1),
	};
}
