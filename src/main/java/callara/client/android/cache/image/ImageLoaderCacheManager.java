/*
 * Holds no state of its own; each call goes to the loader's process-wide singleton, and only its
 * memory cache is cleared, not its disk cache.
 */
package callara.client.android.cache.image;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Thin wrapper over the global Universal Image Loader.
 */
public class ImageLoaderCacheManager {

    public ImageLoaderCacheManager() {

    }

    /**
     * Does nothing while the loader is not initialized.
     */
    public void clearAllMemoryCache() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }
}
