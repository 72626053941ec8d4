/*
 * Keeps the last known ClientLocation and ClientLatLng in memory and persists both as JSON in the
 * "LastClientLocation" preferences, under the keys "default" and "latlng". Each getter returns the
 * in-memory value when it is set; otherwise it parses the stored text, or returns null when
 * nothing is stored. Parsed values are not assigned back to the fields, so after a restart each
 * getter call parses again until the matching save runs. Saves set the field and write the JSON;
 * clear resets both fields and deletes both keys.
 */
package dravidor.client.android.hardware.library.location;

import android.text.TextUtils;

import callara.client.android.support.GsonUtils;
import callara.client.android.utils.LocalPreferencesHelper;

import dravidor.client.android.hardware.library.BaseApplication;

public class ClientLocationStore {

    private ClientLatLng mLastClientLatLng;

    private ClientLocation mLastClientLocation;

    private ClientLocationStore(){

    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so a single
     * instance is created lazily without explicit locking.
     */
    private static class SingletonHolder {
        public static final ClientLocationStore INSTANCE = new ClientLocationStore();
    }

    public static ClientLocationStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public ClientLocation getLastClientLocation(){
        if(mLastClientLocation != null){
            return mLastClientLocation;
        }

        LocalPreferencesHelper helper = new LocalPreferencesHelper(BaseApplication.app, "LastClientLocation");
        String text = helper.getString("default");
        // Both a null and an empty stored string skip parsing and lead to the null return.
        if (!TextUtils.isEmpty(text)) {
            ClientLocation mClientLocation = GsonUtils.getInstance().parseIfNull(ClientLocation.class, text);
            return mClientLocation;
        }

        return null;
    }

    public void saveLastClientLocation(ClientLocation mClientLocation){
        // The field is set before the write, so later getters return this object directly instead
        // of reading preferences.
        this.mLastClientLocation = mClientLocation;
        String value = GsonUtils.getInstance().parseIfNull(mClientLocation);
        LocalPreferencesHelper helper = new LocalPreferencesHelper(BaseApplication.app, "LastClientLocation");
        helper.saveOrUpdate("default", value);
    }

    public ClientLatLng getLastClientLatLng(){
        if(mLastClientLatLng != null){
            return mLastClientLatLng;
        }

        LocalPreferencesHelper helper = new LocalPreferencesHelper(BaseApplication.app, "LastClientLocation");
        String text = helper.getString("latlng");
        // Same fallback as getLastClientLocation, reading the "latlng" key of the same preferences
        // file.
        if (!TextUtils.isEmpty(text)) {
            ClientLatLng clientLatLng = GsonUtils.getInstance().parseIfNull(ClientLatLng.class, text);
            return clientLatLng;
        }

        return null;
    }

    public void saveLastClientLatLng(ClientLatLng clientLatLng){
        this.mLastClientLatLng = clientLatLng;
        String value = GsonUtils.getInstance().parseIfNull(clientLatLng);
        LocalPreferencesHelper helper = new LocalPreferencesHelper(BaseApplication.app, "LastClientLocation");
        helper.saveOrUpdate("latlng", value);
    }

    /**
     * Both values live in one preferences file, so clearing deletes both keys and nulls both
     * fields together; after this, both getters return null until a save.
     */
    public void clearLastClientLocation(){
        this.mLastClientLocation = null;
        this.mLastClientLatLng = null;
        LocalPreferencesHelper helper = new LocalPreferencesHelper(BaseApplication.app, "LastClientLocation");
        helper.del("default");
        helper.del("latlng");
    }
}
