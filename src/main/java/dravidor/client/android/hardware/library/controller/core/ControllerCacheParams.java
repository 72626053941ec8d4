/*
 * Cache settings built once per request and read by BaseControllers when loading and saving the
 * cache. The fields are final, but the contents of keys are not.
 */
package dravidor.client.android.hardware.library.controller.core;

/**
 * Cache settings of a data Controller: whether to deliver a cached value first, whether to store
 * the fresh result, and the cache key (key followed by keyArgs).
 */
public class ControllerCacheParams {

    public final boolean readCache;
    public final boolean saveCache;
    public final Object[] keys;

    public ControllerCacheParams(boolean readCache, boolean saveCache, String key, Object... keyArgs) {
        this.readCache = readCache;
        this.saveCache = saveCache;
        // The key always sits first. Key "user" with args 42 and "a" gives ["user", 42, "a"]; no
        // args, or an explicit null array, gives ["user"].
        keys = new Object[keyArgs == null ? 1 : keyArgs.length + 1];
        keys[0] = key;
        if (keyArgs != null) {
            System.arraycopy(keyArgs, 0, keys, 1, keyArgs.length);
        }
    }
}
