/*
 * Wraps the emoji page view so its callbacks report faces: each emoji key becomes an IconFaceItem
 * named by its emoji text, and backspace is passed on as is. The static input method puts a chosen
 * face into an edit text, so a listener's face callback can call it directly.
 */
package dravidor.client.android.hardware.ui.face.pet;

import android.content.Context;
import android.widget.EditText;

import dravidor.client.android.hardware.ui.face.emoji.Emojicon;
import dravidor.client.android.hardware.ui.face.emoji.EmojiconsPageView;

/**
 * The paged emoji keyboard, reporting each emoji as an IconFaceItem named by its text.
 */
public class IconFacePageView extends EmojiconsPageView {

    public IconFacePageView(Context context, int width, int height) {
        super(context, width, height);
    }

    public void setOnIconFaceListener(final OnIconFaceListener listener) {
        // A null listener is allowed; the callbacks then do nothing.
        setOnEmojiconListener(new OnEmojiconListener() {
            @Override
            public void onEmojiconBackspaceClicked() {
                if (listener != null) {
                    listener.onIconFaceBackspaceClicked();
                }
            }

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (listener != null) {
                    // The face's name is the emoji string; the name is null for a key made by
                    // Emojicon.fromResource, which input then ignores.
                    listener.onIconFaceClicked(new IconFaceItem(emojicon.getEmoji()));
                }
            }
        });
    }

    /**
     * Inserts the face's name at the cursor or in place of the selection. Null arguments do nothing.
     */
    public static void input(EditText editText, IconFaceItem item) {
        if (editText == null || item == null || item.name == null) {
            return;
        }
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // A negative selection start means there is no cursor, so the face goes at the end.
        if (start < 0) {
            editText.append(item.name);
        } else {
            // min and max allow a reversed selection. Example: start 5 and end 2 replace
            // characters 2 to 5 with the name.
            editText.getText().replace(Math.min(start, end), Math.max(start, end), item.name);
        }
    }

    public interface OnIconFaceListener {
        void onIconFaceClicked(IconFaceItem item);

        void onIconFaceBackspaceClicked();
    }
}
