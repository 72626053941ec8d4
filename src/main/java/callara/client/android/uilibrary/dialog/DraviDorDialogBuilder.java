/*
 * Applies Theme.LIGHT right after the base constructor, so every dialog built from it starts with
 * the light theme.
 */
package callara.client.android.uilibrary.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * The app's MaterialDialog builder, always with the light dialog theme.
 */
public class DraviDorDialogBuilder extends MaterialDialog.Builder {

    public DraviDorDialogBuilder(Context context) {
        super(context);
        theme(Theme.LIGHT);
    }
}
