/*
 * Builds a walking route intent for the AMap app and a geo: intent for the pet's position, then
 * starts the first that some installed app can handle, or shows a toast when neither can.
 */
package dravidor.client.android.hardware.ui.location.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.IntentUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.http.bean.PetLocationBean;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * Opens a walking route from the user to the pet in the AMap app, or else in any map app that
 * takes a geo: address.
 */
public class NavigationUtils {

    public static void navigation(Activity activity, ClientLocation from, PetLocationBean to) {
        // Both points are AMap (GCJ-02) coordinates, so dev=0 asks for no conversion; t=2 walks.
        Intent amap = new Intent(Intent.ACTION_VIEW, Uri.parse("amapuri://route/plan/?sourceApplication=" + activity.getPackageName()
                + "&slat=" + from.latitude + "&slon=" + from.longitude
                + "&dlat=" + to.getLat() + "&dlon=" + to.getLng() + "&dev=0&t=2"));
        amap.setPackage("com.autonavi.minimap");
        // The q parameter repeats the coordinates so map apps put a marker on the pet.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + to.getLat() + "," + to.getLng() + "?q=" + to.getLat() + "," + to.getLng()));
        // AMap is tried first because it routes from the user's position; the geo: intent shows
        // only the destination.
        if (IntentUtils.isIntentAvailable(activity, amap)) {
            activity.startActivity(amap);
        } else if (IntentUtils.isIntentAvailable(activity, geo)) {
            activity.startActivity(geo);
        } else {
            ToastUtils.show(activity, PetStringUtil.getString(R.string.no_map_app));
        }
    }
}
