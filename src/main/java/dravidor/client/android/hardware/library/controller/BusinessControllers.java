/*
 * Runs business tasks in the background and reports each result to a Listener through a Controller
 * built from the account and that listener. Methods that build their own Controller call callStart
 * first. They then queue work off the calling thread and end with callNext followed by
 * callComplete, or with callError. The remaining methods hand a ControllerRunnable to
 * runCommandController or runDataController, inherited from BaseControllers, together with a
 * string resource for most of them. getAdverts layers a memory cache, a file cache and a network
 * fetch under the same cache key. unZipFolder checks every archive entry path before it extracts
 * anything.
 */
package dravidor.client.android.hardware.library.controller;

import android.app.Activity;
import android.net.Uri;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.executor.AsyncQueueExecutorWithIO;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.AdListBean;
import dravidor.client.android.hardware.library.bean.CheckVersionBean;
import dravidor.client.android.hardware.library.bean.ConfigureBean;
import dravidor.client.android.hardware.library.bean.GetVerifyCodeBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.ControllerRunnable;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.VerifyCodeBean;
import dravidor.client.android.hardware.library.store.local.cache.CacheResult;
import dravidor.client.android.hardware.library.store.remote.HttpBusinessStore;
import dravidor.client.android.hardware.library.store.remote.core.CheckSmsReq;
import dravidor.client.android.hardware.library.store.remote.core.GetSmsReq;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public final class BusinessControllers extends BaseControllers{
    /**
     * The constructor is private, so getInstance is the only way to get an instance.
     */
    private BusinessControllers() {
    }

    /**
     * SingletonHolder is first loaded on the first call here. JVM class initialization then
     * creates INSTANCE exactly once, even when several threads call at the same time.
     */
    public static BusinessControllers getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Extracts the archive at destinationUri into the directory at unZipUri on the
     * AsyncQueueExecutorWithIO queue, and the listener gets true on success. The method returns
     * nothing, so the caller cannot keep the Controller.
     */
    public void unZipFolder(final Account account, final Uri destinationUri, final Uri unZipUri, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        AsyncQueueExecutorWithIO.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both Uris are used only through getPath, so they must point at local file
                    // paths.
                    ZipFile zipFile = new ZipFile(destinationUri.getPath());
                    if (zipFile.isValidZipFile()) {
                        String unZipPath = unZipUri.getPath();
                        // The entry check runs before extractAll, so an archive with even one
                        // entry that resolves outside unZipPath writes no files at all.
                        checkEntryNames(zipFile, unZipPath);
                        zipFile.extractAll(unZipPath);
                    } else {
                        // An invalid archive is thrown rather than reported here, so it goes
                        // through the same delete-and-report path as every other failure.
                        throw new ClientException("unzip error");
                    }
                    callNext(controller, true);
                    callComplete(controller);
                } catch (Exception e) {
                    // Any failure deletes the source archive, including a rejected entry path or a
                    // partial extraction. A retry therefore needs the archive to be supplied
                    // again.
                    File file = new File(destinationUri.getPath());
                    if(file.exists()){
                        file.delete();
                    }
                    callError(controller, new ClientException(e));
                }
            }
        });
    }

    /**
     * 清除缓存
     * @param account
     * @return
     */
    public Controller clearAllCache(Account account, Activity activity, Listener<String> listener) {
        // Clears the Fresco and ImageLoader memory caches, the HTTP memory cache and the file
        // cache, plus the WebView cache when an activity is given, and sends an empty string on
        // success. Steps run in order, so an exception stops the ones after it.
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getImageCacheManager().getFrescoCacheManager().clearAllMemoryCache();
                    account.getImageCacheManager().getImageLoaderCacheManager().clearAllMemoryCache();
                    account.getHttpCacheStoreManager().getMemoryCacheManager().removeAll();
                    account.getFileStoreManager().clearFileCache();
                    if (activity != null) {
                        Helper.clearWebViewCache(activity);
                    }
                    callNext(controller, "");
                    callComplete(controller);
                } catch (Exception e) {
                    // The caught exception is dropped and the listener gets only the localized
                    // message.
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2246)));
                }
            }
        });
        return controller;
    }

    /**
     * 清除文件缓存
     * @param account
     * @return
     */
    public Controller clearFileCache(Account account, Listener<Boolean> listener) {
        // Clears only the file store cache, which leaves the memory caches untouched, and reports
        // true on success.
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getFileStoreManager().clearFileCache();
                    callNext(controller, true);
                    callComplete(controller);
                } catch (Exception e) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2245)));
                }
            }
        });
        return controller;
    }

    /**
     * 检测缓存大小
     * @param account
     * @return
     */
    public Controller calculateCacheSize(Account account, Listener<Long> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The value from calculateCacheSize(true) goes straight to the listener as the
                    // Long result.
                    callNext(controller, account.getFileStoreManager().calculateCacheSize(true));
                    callComplete(controller);
                } catch (Exception e) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2247)));
                }
            }
        });
        return controller;
    }

    /**
     * 根据经纬度获取地址
     * @param account
     * @return
     */
    public Controller getAddress(Account account, double lat, double lng, Listener<String> listener) {
        // Reverse-geocodes lat and lng with the AMap GeocodeSearch, using radius 1 and the
        // GeocodeSearch.AMAP coordinate type. getFromLocation blocks, so it runs on the async
        // thread and sends the formatted address string.
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
                    GeocodeSearch geocoderSearch = new GeocodeSearch(BaseApplication.app);
                    RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 1f, GeocodeSearch.AMAP);
                    RegeocodeAddress regeocodeAddress = geocoderSearch.getFromLocation(query);
                    // A null address becomes a ClientException. The separate catch below passes it
                    // on unchanged instead of wrapping it again.
                    if (regeocodeAddress == null) {
                        throw new ClientException(PetStringUtil.getString(R.string.pet_text_2248));
                    }
                    callNext(controller, regeocodeAddress.getFormatAddress());
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2248)));
                }
            }
        });
        return controller;
    }

    /**
     * 获取手机验证码
     *
     * @param account
     * @param countryCode
     * @param mobile
     * @param type        验证类型
     * @return
     */
    public Controller getVerifyCode(final Account account, final String countryCode, final String mobile, final int type, Listener<GetVerifyCodeBean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<GetVerifyCodeBean>() {
            @Override
            public GetVerifyCodeBean run(Controller controller) {
                // The controller's tag is passed with the request, so each store call is tied to
                // this controller.
                return account.getHttpStoreManager().getStore(HttpBusinessStore.class).getVerifyCode(controller.getTag(), new GetSmsReq(countryCode, mobile, type));
            }
        }, R.string.pet_text_2251);
    }

    /**
     * 校验验证码
     *
     * @param account
     * @param countryCode
     * @param mobile
     * @param type        验证类型
     * @param verifyCode  校验码
     * @return
     */
    public Controller checkVerifyCode(final Account account, final String countryCode, final String mobile, final int type, final String verifyCode, Listener<Boolean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpBusinessStore.class).checkVerifyCode(controller.getTag(), new CheckSmsReq(countryCode, verifyCode, mobile, type));
            }
        }, R.string.pet_text_2252);
    }

    /**
     * Passes the screen dpi from ScreenUtils to the configuration request, with null as the first
     * argument of runDataController.
     */
    public Controller getConfigure(Account account, Listener<ConfigureBean> listener) {
        return runDataController(null, account, listener, new ControllerRunnable<ConfigureBean>() {
            @Override
            public ConfigureBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpBusinessStore.class).getConfigure(controller.getTag(), ScreenUtils.getDpi(BaseApplication.app));
            }
        }, R.string.pet_text_2249);
    }

    /**
     * 检测版本更新
     *
     * @param account
     * @return
     */
    public Controller checkVersion(final Account account, Listener<CheckVersionBean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<CheckVersionBean>() {
            @Override
            public CheckVersionBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpBusinessStore.class).checkVersion(controller.getTag());
            }
        }, R.string.pet_text_2250);
    }

    /**
     * 获取广告列表。
     *
     * @param account
     * @param isNeedCache 是否需要缓存
     * @param isOnlyCache 是否只需要获取缓存
     * @param type        广告的类型
     * @param listener
     * @return
     */
    public Controller getAdverts(final Account account, final boolean isNeedCache, final boolean isOnlyCache, final int type, Listener<AdListBean> listener) {
        // Example: with isNeedCache true, isOnlyCache false and a memory hit, callCacheComplete
        // fires before this method returns. The IO task then skips the file cache, and the HTTP
        // fetch gives callNext and callComplete and saves the result.
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        // Shared with the IO task, so the file cache is read only when the memory lookup missed.
        final AtomicBoolean isCallCache = new AtomicBoolean(false);
        if (isNeedCache) {
            // Keyed by AdListBean, "Adverts" and type, the same key that saveCache writes below.
            CacheResult<AdListBean> cacheResult = account.getHttpCacheStoreManager().getMemoryCache(AdListBean.class, "Adverts", type);
            if (cacheResult != null) {
                callCacheComplete(controller, cacheResult.result);
                isCallCache.set(true);
            }
        }
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    // callCacheFail is sent only when caching was requested and both the memory
                    // and file caches missed.
                    if (!isCallCache.get() && isNeedCache) {
                        CacheResult<AdListBean> adListCacheResult = account.getHttpCacheStoreManager().getFileCache(AdListBean.class, "Adverts", type);
                        if (adListCacheResult != null) {
                            callCacheComplete(controller, adListCacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    // With isOnlyCache, the network is never called. If isNeedCache is also false,
                    // the listener sees only start and complete.
                    if (isOnlyCache) {
                        callComplete(controller);
                    } else {
                        runToAsyncThreadWithHttp(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AdListBean result = account.getHttpStoreManager().getStore(HttpBusinessStore.class).getAdvertising(controller.getTag(), type);
                                    callNext(controller, result);
                                    callComplete(controller);
                                    if (isNeedCache) {
                                        // The cache is written after the listener has been
                                        // notified, so this call's callbacks do not wait on the
                                        // save.
                                        account.getHttpCacheStoreManager().saveCache(result, "Adverts", type);
                                    }
                                } catch (ClientException e) {
                                    callError(controller, e);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callError(controller, new ClientException(e));
                                }
                            }
                        });
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callError(controller, new ClientException(e));
                }
            }
        });
        return controller;
    }
    
    /**
     * 获取邮件验证码
     *
     * @param account
     * @param type        验证类型
     * @param emailNum
     * @return
     */
    public Controller getEmailVerifyCode(final Account account, final int type, final String emailNum, Listener<Boolean> listener) {
        // Uses the same error string resource as getVerifyCode.
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpBusinessStore.class).getEmailVerifyCode(controller.getTag(), type, emailNum);
            }
        }, R.string.pet_text_2251);
    }
    
    /**
     * 获取图形验证码
     * @param account
     * @param listener
     * @return
     */
    public Controller getGraphicsVerifyCode(Account account, final String accountName, Listener<VerifyCodeBean> listener) {
        // This runDataController call passes no error string resource.
        return runDataController(null, account, listener, new ControllerRunnable<VerifyCodeBean>() {
            @Override
            public VerifyCodeBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpBusinessStore.class).getGraphicsVerifyCode(controller.getTag(), accountName);
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. Example: with destPath
     * /d/out, entry "../x/a" resolves to /d/x/a, which does not start with "/d/out/", so it
     * throws. The trailing separator stops a sibling such as /d/outer from passing the prefix
     * test.
     */
    private static void checkEntryNames(ZipFile zipFile, String destPath) throws Exception {
        String basePath = new File(destPath).getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        List<?> fileHeaders = zipFile.getFileHeaders();
        // No headers means there are no entries to reject.
        if (fileHeaders == null) {
            return;
        }
        for (Object header : fileHeaders) {
            String entryPath = new File(destPath, ((FileHeader) header).getFileName()).getCanonicalPath();
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                throw new ClientException("unzip error");
            }
        }
    }

    private static class SingletonHolder {
        public static final BusinessControllers INSTANCE = new BusinessControllers();
    }
}
