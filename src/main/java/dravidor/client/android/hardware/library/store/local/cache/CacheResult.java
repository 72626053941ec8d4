/*
 * Wraps a cache hit, so a null CacheResult means a miss while a null result means a stored null.
 */
package dravidor.client.android.hardware.library.store.local.cache;

/**
 * A cache hit. The wrapper is returned only when the key was found; the stored value may still be
 * null.
 */
public class CacheResult<T> {

    public T result;

    public CacheResult(T result) {
        this.result = result;
    }
}
