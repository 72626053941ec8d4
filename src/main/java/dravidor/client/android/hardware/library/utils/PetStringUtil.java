/*
 * Looks up string resources through the application object held in BaseApplication.app.
 */
package dravidor.client.android.hardware.library.utils;

import dravidor.client.android.hardware.library.BaseApplication;

public class PetStringUtil {

    public static String getString(int resid) {
        return BaseApplication.app.getString(resid);
    }
}
