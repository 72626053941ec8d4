package dravidor.client.android.hardware.library.store.local;

import dravidor.client.android.hardware.library.store.local.cache.CacheResult;

/**
 * Cache keyed by a variable argument list; the same args passed to saveCache must be passed to
 * getCache to read the value back.
 */
public interface ILocalStore<T> {
    void saveCache(T cache, Object... args);
    CacheResult<T> getCache(Object... args);
}
