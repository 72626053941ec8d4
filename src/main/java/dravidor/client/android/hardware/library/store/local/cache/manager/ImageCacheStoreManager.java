package dravidor.client.android.hardware.library.store.local.cache.manager;

import callara.client.android.cache.image.FrescoCacheManager;
import callara.client.android.cache.image.ImageLoaderCacheManager;

import dravidor.client.android.hardware.library.account.Account;

/**
 * Holds the account but builds both image cache managers lazily on first request, not per account.
 */
public class ImageCacheStoreManager {

    private Account mAccount;

    private FrescoCacheManager mFrescoCacheManager;
    private ImageLoaderCacheManager mImageLoaderCacheManager;


    public ImageCacheStoreManager(Account account) {
        mAccount = account;
    }

    public FrescoCacheManager getFrescoCacheManager() {
        // Lazy creation without synchronization; concurrent first calls can create two instances.
        if (mFrescoCacheManager == null) {
            mFrescoCacheManager = new FrescoCacheManager();
        }
        return mFrescoCacheManager;
    }

    public ImageLoaderCacheManager getImageLoaderCacheManager() {
        if (mImageLoaderCacheManager == null) {
            mImageLoaderCacheManager = new ImageLoaderCacheManager();
        }
        return mImageLoaderCacheManager;
    }

}
