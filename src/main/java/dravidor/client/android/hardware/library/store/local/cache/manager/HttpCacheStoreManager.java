/*
 * Reads go through getCache, which tries the process-wide HttpMemoryCacheManager first, then the
 * JSON file, and puts a file hit back into memory. Writes go through saveCache, which updates both
 * tiers or, for null, clears both. makeKey builds one string that serves as the memory key and,
 * URL-encoded, as the file name, so both tiers always address the same entry. File reads and
 * writes are synchronized on the manager instance. The folder comes from the account's
 * FileStoreManager.
 */
package dravidor.client.android.hardware.library.store.local.cache.manager;

import callara.client.android.cache.http.memory.HttpMemoryCacheManager;
import callara.client.android.support.GsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URLEncoder;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.store.local.cache.CacheResult;

/**
 * Per-account cache of HTTP results. Values live in the shared memory cache and, as JSON, in one
 * file per key under the account's file store, so they survive a restart. The key is the account
 * uid followed by the key parts, e.g. "1024_FeedSetting_7".
 */
public class HttpCacheStoreManager {

    private static final String UTF_8 = "UTF-8";

    /**
     * Supplies the uid that starts every key and the file store that holds the files; it must not
     * be null, since makeKey and getCacheFile call it unguarded.
     */
    private Account mAccount;

    public HttpCacheStoreManager(Account account) {
        mAccount = account;
    }

    public HttpMemoryCacheManager getMemoryCacheManager() {
        return HttpMemoryCacheManager.getInstance();
    }

    /**
     * Memory first, then file; a file hit is put back into memory. Null on a miss.
     */
    public <T> CacheResult<T> getCache(Class<T> clazz, Object... keys) {
        return getCache((Type) clazz, keys);
    }

    public <T> CacheResult<T> getCache(Type type, Object... keys) {
        CacheResult<T> result = getMemoryCache(type, keys);
        if (result == null) {
            result = getFileCache(type, keys);
            // A file that holds JSON null gives a hit with a null result; it is returned but not
            // put in memory, where saveCache never stores null.
            if (result != null && result.result != null) {
                getMemoryCacheManager().save(makeKey(keys), result.result);
            }
        }
        return result;
    }

    public <T> CacheResult<T> getMemoryCache(Class<T> clazz, Object... keys) {
        return getMemoryCache((Type) clazz, keys);
    }

    @SuppressWarnings("unchecked")
    private <T> CacheResult<T> getMemoryCache(Type type, Object... keys) {
        Object value = getMemoryCacheManager().get(makeKey(keys));
        // A value of another type under the same key counts as a miss.
        if (value != null && type instanceof Class && !((Class<?>) type).isInstance(value)) {
            return null;
        }
        return value == null ? null : new CacheResult<>((T) value);
    }

    public <T> CacheResult<T> getFileCache(Class<T> clazz, Object... keys) {
        return getFileCache((Type) clazz, keys);
    }

    private synchronized <T> CacheResult<T> getFileCache(Type type, Object... keys) {
        File file = getCacheFile(keys);
        // A missing file, or a folder under that name, is a miss.
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), UTF_8)) {
            // Gson parses straight from the stream; truncated JSON or JSON that does not fit the
            // type throws and ends in the catch below.
            T value = GsonUtils.getInstance().getGson().fromJson(reader, type);
            return new CacheResult<>(value);
        } catch (Exception e) {
            // An unreadable entry is dropped.
            file.delete();
            return null;
        }
    }

    /**
     * Stores the value in memory and in its file; a null value removes both.
     */
    public synchronized void saveCache(Object value, Object... keys) {
        String key = makeKey(keys);
        File file = getCacheFile(keys);
        if (value == null) {
            getMemoryCacheManager().remove(key);
            file.delete();
            return;
        }
        // Memory is updated before the file, so it holds the new value even when the folder can't
        // be made or the file write below fails.
        getMemoryCacheManager().save(key, value);
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // The JSON goes to a sibling temp file first, so a write that fails part way leaves the
        // previous file untouched.
        File tmp = new File(dir, file.getName() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), UTF_8)) {
            GsonUtils.getInstance().getGson().toJson(value, writer);
        } catch (Exception e) {
            tmp.delete();
            return;
        }
        // The old file is deleted before the rename because renameTo may not replace an existing
        // file; if the rename still fails, both files are gone and the next read is a miss.
        file.delete();
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    private String makeKey(Object... keys) {
        // Example: uid 1024 with keys "FeedSetting" and 7 gives "1024_FeedSetting_7"; no keys
        // gives "1024", and a null part is appended as "null".
        StringBuilder builder = new StringBuilder(String.valueOf(mAccount.getUid()));
        if (keys != null) {
            for (Object key : keys) {
                builder.append('_').append(key);
            }
        }
        return builder.toString();
    }

    private File getCacheFile(Object... keys) {
        String name;
        try {
            // URL encoding keeps the name to one path segment: a part "a/b" becomes "a%2Fb", while
            // "1024_FeedSetting_7" is unchanged.
            name = URLEncoder.encode(makeKey(keys), UTF_8);
        } catch (Exception e) {
            // If encoding throws, the decimal hash code of the key names the file instead.
            name = String.valueOf(makeKey(keys).hashCode());
        }
        return new File(mAccount.getFileStoreManager().getHttpCacheDir(), name);
    }
}
