package callara.client.android.support;

import android.content.Context;
import android.net.Uri;

public class FrescoUtils {

    private FrescoUtils() {
    }

    /**
     * "asset:///name", the form the image pipeline loads app assets from.
     */
    public static Uri getUriFromAsset(Context context, String assetName) {
        return Uri.parse("asset:///" + assetName);
    }
}
