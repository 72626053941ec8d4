/*
 * Wraps one SharedPreferences file opened in the constructor; every setter opens its own editor,
 * so a series of saveOrUpdate calls makes separate edits rather than one batch. Getters read the
 * in-memory values, so a value can be read right after apply, before it reaches disk.
 */
package callara.client.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store in the private SharedPreferences file of the given name. Writes are applied at
 * once (written to disk in the background); commmitToDisk waits for them to reach the disk.
 */
public class LocalPreferencesHelper {

    private final SharedPreferences mPreferences;

    public LocalPreferencesHelper(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveOrUpdate(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void saveOrUpdate(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public void saveOrUpdate(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public void saveOrUpdate(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }

    public void saveOrUpdate(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * "" when absent.
     */
    public String getString(String key) {
        // Delegates with "", so an absent key gives "" here; the two-argument form returns
        // whatever defValue is passed, null included.
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public float getFloat(String key) {
        // Unlike the other getters, float has no overload that takes a default; an absent key
        // gives 0.
        return mPreferences.getFloat(key, 0f);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void del(String key) {
        mPreferences.edit().remove(key).apply();
    }

    public void clear() {
        // clear drops every key in this file, not only those written through this object.
        mPreferences.edit().clear().apply();
    }

    /**
     * Writes the current values to disk synchronously.
     */
    public boolean commmitToDisk() {
        // The editor here holds no changes; the call blocks the calling thread and returns the
        // result of commit, true when the write succeeded.
        return mPreferences.edit().commit();
    }
}
