/*
 * Lets callers clear, prefetch and evict images in Fresco's global image pipeline by URL string.
 * Each method reaches the pipeline through Fresco's static accessor, so Fresco must be set up
 * before any call, and instances hold no state of their own.
 */
package callara.client.android.cache.image;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import callara.client.android.utils.java.UriUtils;

public class FrescoCacheManager {

    public FrescoCacheManager() {

    }

    public void clearAllMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * Clear the file cache
     */
    public void clearAllFileCache() {
        Fresco.getImagePipeline().clearDiskCaches();
    }

    /**
     * Clear the memory and file caches
     */
    public void clearAllCache() {
        // Memory is cleared first, then disk, as two separate steps.
        clearAllMemoryCache();
        clearAllFileCache();
    }

    public void prefetchToBitmapCache(String url) {
        ImageRequest imageRequest =
                ImageRequest.fromUri(url);
        // The null argument is the caller context passed along with the prefetch.
        Fresco.getImagePipeline().prefetchToBitmapCache(imageRequest, null);
    }

    public void prefetchToDiskCache(String url) {
        ImageRequest imageRequest =
                ImageRequest.fromUri(url);
        Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, null);
    }

    public void evictFromMemoryCache(String url) {
        // Eviction goes through the Uri parsed from the string, while prefetch builds its request
        // from the string directly.
        Fresco.getImagePipeline().evictFromMemoryCache(UriUtils.parseUri(url));
    }

    public void evictToDiskCache(String url) {
        Fresco.getImagePipeline().evictFromDiskCache(UriUtils.parseUri(url));
    }
}
