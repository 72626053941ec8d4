/*
 * Singleton that turns pet device, walk, ranking and record requests into Controller objects, with
 * results and errors going to the Listener the caller passes in. Most methods wrap one
 * HttpLiuliuStore call in a ControllerRunnable. That runnable goes to runDataController with
 * ControllerCacheParams keyed by a string plus the call's arguments, to runCommandController for
 * commands, or to runIOController for local cache and file work. getIndexFromCache and
 * getPetWalkRecordStatus drive the Controller by hand with callStart, callNext, callComplete and
 * callError on the async queues. Data recorded by saveRecordToFile is appended to files under the
 * cache directory, which liuliuUploadRecords later sends and deletes.
 */
package dravidor.client.android.hardware.library.controller;

import de.greenrobot.common.io.FileUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.FileUtilsImp;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.code.HexString;
import callara.client.android.utils.java.IntegerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.LiuliuHealthMonitor;
import dravidor.client.android.hardware.library.bean.LiuliuIndexBean;
import dravidor.client.android.hardware.library.bean.PooCountListBean;
import dravidor.client.android.hardware.library.bean.PoosTimeListBean;
import dravidor.client.android.hardware.library.bean.WalkInfoBean;
import dravidor.client.android.hardware.library.bean.WalkTimeListBean;
import dravidor.client.android.hardware.library.bean.WeathInfoBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.ControllerCacheParams;
import dravidor.client.android.hardware.library.controller.core.ControllerRunnable;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.LiuliuSettingBean;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.http.bean.PetWalkRecordStatusListBean;
import dravidor.client.android.hardware.library.http.bean.PetWalkStatusBean;
import dravidor.client.android.hardware.library.http.bean.StepRankListBean;
import dravidor.client.android.hardware.library.store.local.cache.CacheResult;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.library.store.remote.HttpLiuliuStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class LiuliuController extends BaseControllers {

    /**
     * Returns the one shared instance, which the holder class below builds the first time it is
     * used; later calls get the same object.
     */
    public static LiuliuController getInstance() {
        return LiuliuController.SingletonHolder.INSTANCE;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private LiuliuController() {
    }

    /**
     * Runs the bind as a command: the Boolean from HttpLiuliuStore.bind goes to the listener
     * unchanged, and controller.getTag() is passed along as with every store call in this class.
     */
    public Controller bind(final Account account, final long petId, final String id, final String mac, Listener<Boolean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).bind(controller.getTag(), petId, id,mac);
            }
        });
    }

    public Controller cancelBind(final Account account, final long petId, Listener<Boolean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).cancelBind(controller.getTag(), petId);
            }
        });
    }

    public Controller getDevicePetList(final Account account, Listener<PetListBean> listener) {
        // The cache key is the bare string with no extra arguments, unlike the per-pet keys below,
        // so every call uses the same pet list entry.
        return runDataController(new ControllerCacheParams(true, true, "LiuliuPetList"), account, listener, new ControllerRunnable<PetListBean>() {
            @Override
            public PetListBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).petList(controller.getTag());
            }
        });
    }

    public Controller getIndex(final Account account, final long petId, Listener<LiuliuIndexBean> listener) {
        // Uses the same "LiuliuGetIndex", petId pair that saveIndexToCache and getIndexFromCache
        // pass to the HTTP cache store.
        return runDataController(new ControllerCacheParams(true, true, "LiuliuGetIndex", petId), account, listener, new ControllerRunnable<LiuliuIndexBean>() {
            @Override
            public LiuliuIndexBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).getIndex(controller.getTag(), petId);
            }
        });
    }

    public Controller saveIndexToCache(final Account account, final long petId, final LiuliuIndexBean indexBean, Listener<Boolean> listener) {

        return runIOController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                // Stores the caller's bean under the index key with no network call; the Boolean
                // is always true, so a failure can surface only as an exception from saveCache.
                account.getHttpCacheStoreManager().saveCache(indexBean, "LiuliuGetIndex", petId);
                return true;
            }
        });
    }

    public Controller getIndexFromCache(final Account account, final long petId, Listener<LiuliuIndexBean> listener) {
        // Builds and starts the Controller by hand rather than through a run helper, so it is
        // returned at once while the lookup runs later on the IO command queue.
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {

                CacheResult<LiuliuIndexBean> cacheResult = account.getHttpCacheStoreManager().getFileCache(LiuliuIndexBean.class, "LiuliuGetIndex", petId);

                // A missing entry ends in callError with a ClientException carrying no message; a
                // found entry delivers its result and then completes, in that order.
                if (cacheResult != null) {
                    callNext(controller, cacheResult.result);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException());
                }
            }
        });

        return controller;
    }

    public Controller getWeather(final Account account, final long latitude, final long longitude, Listener<WeathInfoBean> listener) {
        // Latitude and longitude are longs and both go into the key, so each distinct coordinate
        // pair gets its own cache entry.
        return runDataController(new ControllerCacheParams(true, true, "weather", latitude, longitude), account, listener, new ControllerRunnable<WeathInfoBean>() {
            @Override
            public WeathInfoBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).getWeather(controller.getTag(), latitude, longitude);
            }
        });
    }

    public Controller getWalkInfo(final Account account, final long petId, final long time, Listener<WalkInfoBean> listener) {
        return runDataController(new ControllerCacheParams(true, true, "LiuliuWalkInfo", petId, time), account, listener, new ControllerRunnable<WalkInfoBean>() {
            @Override
            public WalkInfoBean run(Controller controller) {
                WalkInfoBean result = account.getHttpStoreManager().getStore(HttpLiuliuStore.class).getWalkInfo(controller.getTag(), petId, time);
                // Reverses the poos list in place before the result is returned, so callers see it
                // in the opposite order from the server response.
                Collections.reverse(result.poos);
                return result;
            }

            @Override
            public void onPostRun(Controller controller, WalkInfoBean result) {
                super.onPostRun(controller, result);
                if (result.currentFood != null) {
                    BowlPreferencesStore.savePetFood(account, petId, result.currentFood);
                }
            }
        });
    }

    public Controller saveWalkInfo(final Account account, final long petId, final long datetime, final WalkInfoBean walkInfoBean, Listener<Boolean> listener) {
        return runIOController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                // Writes under the same "LiuliuWalkInfo", petId, time arguments that getWalkInfo
                // puts in its cache params, with datetime in the time slot.
                account.getHttpCacheStoreManager().saveCache(walkInfoBean, "LiuliuWalkInfo", petId, datetime);
                return true;
            }
        });
    }

    public Controller getSetting(final Account account, Listener<LiuliuSettingBean> listener) {
        return runDataController(new ControllerCacheParams(true, true, "LiuliuSetting"), account, listener, new ControllerRunnable<LiuliuSettingBean>() {
            @Override
            public LiuliuSettingBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).getSetting(controller.getTag());
            }
        });
    }

    public Controller setStepGoal(final Account account, final long petId, final int step, Listener<Boolean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).setStepGoal(controller.getTag(), petId, step);
            }
        });
    }

    public Controller getWalkList(final Account account, final long petId, final long beginTime, final long endTime, Listener<WalkTimeListBean> listener) {
        // Both ends of the range are part of the key, so a query with different bounds never
        // reuses another range's entry, even if the ranges overlap.
        return runDataController(new ControllerCacheParams(true, true, "LiuliuWalkList", petId, beginTime, endTime), account, listener, new ControllerRunnable<WalkTimeListBean>() {
            @Override
            public WalkTimeListBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).getWalkList(controller.getTag(), petId, beginTime, endTime);
            }
        });
    }

    public Controller getPoosList(final Account account, final long petId, final long beginTime, final long endTime, Listener<PooCountListBean> listener) {
        return runDataController(new ControllerCacheParams(true, true, "LiuliuPoosCountList", petId, beginTime, endTime), account, listener, new ControllerRunnable<PooCountListBean>() {
            @Override
            public PooCountListBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).getPoosList(controller.getTag(), petId, beginTime, endTime);
            }
        });
    }

    public Controller getHealthMonitor(final Account account, final long petId, final long time, Listener<LiuliuHealthMonitor> listener) {
        return runDataController(new ControllerCacheParams(true, true, "LiuliuHealthMonitor", petId, time), account, listener, new ControllerRunnable<LiuliuHealthMonitor>() {
            @Override
            public LiuliuHealthMonitor run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).getHealthMonitor(controller.getTag(), petId, time);
            }
        });
    }

    public Controller getStepRanks(final Account account, final boolean needCache, final long petId, final long time, final int pageNum, final int pageSize, Listener<StepRankListBean> listener) {
        // needCache fills both cache flags, so passing false turns off both; page number and size
        // are in the key, so each page is cached on its own.
        return runDataController(new ControllerCacheParams(needCache, needCache, "LiuliuStepRanks", petId, time, pageNum, pageSize), account, listener, new ControllerRunnable<StepRankListBean>() {
            @Override
            public StepRankListBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).stepRanks(controller.getTag(), petId, time, pageNum, pageSize);
            }
        });
    }

    public Controller getPetWalkRecordStatus(final Account account, final long petId, final long begin, final long end, Listener<List<Long>> listener) {
        // The three values are joined with commas into the cache key and later split back into
        // longs for the HTTP call; petId 7, begin 100 and end 200 give "7,100,200".
        final String key = petId + "," + begin + "," + end;
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                // Cached data is offered first: a hit gives the listener the list of times through
                // callCacheComplete, a miss or a null result gives callCacheFail, and the network
                // fetch below runs in either case.
                CacheResult<PetWalkRecordStatusListBean> listBeanCacheResult = account.getHttpCacheStoreManager().getCache(PetWalkRecordStatusListBean.class, key);
                if (listBeanCacheResult != null && listBeanCacheResult.result != null) {
                    List<Long> bean = getDateTimeFromPetWalkPetStatusListBean(listBeanCacheResult.result.data);
                    callCacheComplete(controller, bean);
                } else {
                    callCacheFail(controller);
                }

                // The request is posted to the HTTP thread only after the cache answer has been
                // sent, so the cache callback always comes before the network one.
                runToAsyncThreadWithHttp(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String[] params = key.split(",");
                            PetWalkRecordStatusListBean result = account.getHttpStoreManager().getStore(HttpLiuliuStore.class).getPetWalkRecord(controller.getTag(), Long.valueOf(params[0]), Long.valueOf(params[1]), Long.valueOf(params[2]));

                            // On success the listener gets the converted list and then completion
                            // before the raw response is saved under the key; a null response is
                            // thrown as a ClientException so the first catch reports it.
                            if (result != null) {
                                callNext(controller, getDateTimeFromPetWalkPetStatusListBean(result.data));
                                callComplete(controller);
                                account.getHttpCacheStoreManager().saveCache(result, key);
                            } else {
                                throw new ClientException();
                            }
                        } catch (ClientException e) {
                            callError(controller, e);
                        } catch (Exception e) {
                            callError(controller, new ClientException(PetStringUtil.getString(R.string.exception_getdata_fail)));
                        }
                    }
                });

            }
        });
        return controller;
    }

    /**
     * Collects each item's time in list order; a null list gives an empty list rather than null.
     */
    private List<Long> getDateTimeFromPetWalkPetStatusListBean(List<PetWalkStatusBean> result) {
        List<Long> longs   = new ArrayList<>();
        if (result == null) {
            return longs;
        }
        for(PetWalkStatusBean item : result){
                longs.add(item.time);
        }
        return longs;
    }

    public Controller saveRecordToFile(final Account account, final String deviceId, final String version, final String mac, final String data, Listener<Boolean> listener) {

        return runIOController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                try {
                    // Records live in a liuliu_record folder under the app cache directory, which
                    // liuliuUploadRecords reads back.
                    File file = new File(BaseApplication.app.getCacheDir(), "liuliu_record");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // The name follows deviceId_version-mac.data, which liuliuUploadRecords splits
                    // at the first "_", "-" and "."; a deviceId holding "_" or a version holding
                    // "-" would be split at the wrong place.
                    File fileTmp = new File(file, deviceId + "_" +version + "-" +  mac + ".data");

                    if (!fileTmp.exists()) {
                        fileTmp.createNewFile();
                    }
                    // Appends, so repeated calls for the same device, version and mac build up in
                    // one file until it is uploaded and deleted.
                    FileUtilsImp.writeAppendUtf8(fileTmp, data);
                } catch (IOException e) {
                    // IO failures are rethrown as a ClientException with a string resource message
                    // for the listener's error path.
                    throw new ClientException(PetStringUtil.getString(R.string.pet_text_2349));
                }
                return true;
            }
        });
    }

    public Controller liuliuUploadRecords(final Account account, Listener<Boolean> listener) {
        return runIOController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public void onPreRun(Controller controller) {
                super.onPreRun(controller);
            }

            @Override
            public Boolean run(Controller controller) {
                // Walks every entry in the record folder; a missing folder or a null listing just
                // ends with true.
                File file = new File(BaseApplication.app.getCacheDir(), "liuliu_record");
                if (file.exists() && file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files !=  null) {
                        for (File fileItem: files) {
                            // Each file has its own try block, so a bad file is logged and left in
                            // place while the others are still tried.
                            try {
                                // File name layout: <deviceId>_<version>-<mac>.data
                                String deviceId = fileItem.getName().substring(0, fileItem.getName().indexOf("_"));
                                // For "d1_0102-ab.data" the first underscore, hyphen and dot give
                                // deviceId "d1", version "0102" and mac "ab".
                                String version = fileItem.getName().substring( fileItem.getName().indexOf("_") + 1, fileItem.getName().indexOf("-"));
                                String mac = fileItem.getName().substring( fileItem.getName().indexOf("-") + 1, fileItem.getName().indexOf("."));
                                String data = FileUtils.readUtf8(fileItem);

                                // Split the recorded data into 20-character chunks
                                int lastSplit = data.length() / 20;
                                List<String> list = new ArrayList<>();
                                // Only whole chunks are kept: data of length 45 gives lastSplit 2
                                // and the chunks [0,20) and [20,40), so the last 5 characters are
                                // not in the list.
                                for ( int i = 0; i<lastSplit; i++) {
                                    list.add(data.substring( i*20, i*20+20)) ;
                                }
                                // Right-align the hex version bytes into a 4-byte int buffer
                                byte[] bytes0 = HexString.hexToBuffer(version);
                                // If hexToBuffer returns two bytes they land at indexes 2 and 3
                                // with zeros in front; more than four bytes makes the start index
                                // negative, so arraycopy throws and the catch leaves the file in
                                // place.
                                byte[] bytes1 = new byte[4];
                                System.arraycopy(bytes0, 0, bytes1, 4 - bytes0.length, bytes0.length);
                                boolean result = account.getHttpStoreManager().getStore(HttpLiuliuStore.class).upload(controller.getTag(), deviceId, IntegerUtils.bytesToInt2(bytes1, 0), mac, list);
                                // The file is deleted only when the upload reports true; after a
                                // false result it stays for the next call.
                                if (result != false) {
                                    fileItem.delete();
                                    LogUtils.e("LiuliuUpload", "上传成功！");
                                } else {
                                    LogUtils.e("LiuliuUpload", "上传失败！");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.e("LiuliuUpload", "上传失败 Exception！");
                            }
                        }
                    }
                }
                // Returns true whatever each upload did, so per-file outcomes appear only in the
                // log.
                return true;
            }
        });
    }

    public Controller getPoosDetail(final Account account, final long petId, final long time, Listener<PoosTimeListBean> listener) {
        // Cached per pet and time under "LiuliuPoosDetail", apart from the range-keyed entries of
        // getPoosList.
        return runDataController(new ControllerCacheParams(true, true, "LiuliuPoosDetail", petId, time), account, listener, new ControllerRunnable<PoosTimeListBean>() {
            @Override
            public PoosTimeListBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).getPoosDetail(controller.getTag(), petId, time);
            }
        });
    }

    public Controller uploadWalkInfo(final Account account, final long petId, final long begin, final long end, final int walkTime, final List<Integer> poos, Listener<Boolean> listener) {

        // Sent as a command with no cache params; the poos list goes to the store as given.
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpLiuliuStore.class).uploadWalkInfo(controller.getTag(), petId, begin, end, walkTime, poos);
            }
        });
    }

    /**
     * The JVM runs this class's static initialization once, on first use from getInstance, so
     * concurrent first calls still share one INSTANCE.
     */
    private static class SingletonHolder {
        public static final LiuliuController INSTANCE = new LiuliuController();
    }
}
