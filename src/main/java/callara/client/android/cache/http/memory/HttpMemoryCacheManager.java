/*
 * Process-wide map shared through the eagerly created INSTANCE; values live until removed,
 * replaced or cleared, with no size limit or expiry.
 */
package callara.client.android.cache.http.memory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide in-memory cache of HTTP results by key.
 */
public class HttpMemoryCacheManager {

    private static final HttpMemoryCacheManager INSTANCE = new HttpMemoryCacheManager();

    /**
     * ConcurrentHashMap rejects null keys and values, so every method screens nulls first.
     */
    private final Map<String, Object> mCache = new ConcurrentHashMap<String, Object>();

    private HttpMemoryCacheManager() {
    }

    public static HttpMemoryCacheManager getInstance() {
        return INSTANCE;
    }

    public Object get(String key) {
        // A null key reads as a miss instead of throwing.
        return key == null ? null : mCache.get(key);
    }

    /**
     * A null value removes the key.
     */
    public void save(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            mCache.remove(key);
        } else {
            mCache.put(key, value);
        }
    }

    public void remove(String key) {
        if (key != null) {
            mCache.remove(key);
        }
    }

    public void removeAll() {
        mCache.clear();
    }
}
