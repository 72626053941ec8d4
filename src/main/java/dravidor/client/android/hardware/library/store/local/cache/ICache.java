package dravidor.client.android.hardware.library.store.local.cache;

import dravidor.client.android.hardware.library.exception.CacheException;

/**
 * Each operation comes in a Quietly form and a form that throws CacheException.
 */
public interface ICache {

    void deleteCacheQuietly(String tag);

    void deleteCache(String tag) throws CacheException;

    void putCacheQuietly(String tag, Object cache);

    void putCache(String tag, Object cache) throws CacheException;

    void putStringCacheQuietly(String tag, String cache);

    void putStringCache(String tag, String cache) throws CacheException;

    <T> T getCacheQuietly(String tag, Class<T> clazz);

    <T> T getCache(String tag, Class<T> clazz) throws CacheException;

    void release();
}
