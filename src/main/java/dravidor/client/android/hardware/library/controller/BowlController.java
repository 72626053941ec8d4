/*
 * Singleton controller for a feeding bowl device and its pets. Each public method wraps an
 * HttpBowlStore call in a Controller, either through the BaseControllers helpers
 * (runCommandController, runDataController, runIOController) or through a hand-written callStart,
 * callNext, callComplete and callError sequence on async threads. Results are also kept in the
 * account's HTTP cache under string keys plus pet id or time, and in BowlPreferencesStore. Daily
 * statistics and pet weights load incrementally: the cached list is emitted first, then only days
 * from the last cached entry onward are fetched and merged. Raw device records are appended to
 * files in a "bow_record" cache directory, and bowlUploadRecords later uploads and deletes them.
 */
package dravidor.client.android.hardware.library.controller;

import de.greenrobot.common.io.FileUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.FileUtilsImp;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.code.HexString;
import callara.client.android.utils.java.IntegerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.BowlDailyInfoListBean;
import dravidor.client.android.hardware.library.bean.BowlDailyStatisticListBean;
import dravidor.client.android.hardware.library.bean.BowlDailyStatisticsBean;
import dravidor.client.android.hardware.library.bean.BowlDailySumBean;
import dravidor.client.android.hardware.library.bean.BowlFeedGuideBean;
import dravidor.client.android.hardware.library.bean.BowlFeedSettingBean;
import dravidor.client.android.hardware.library.bean.BowlFoodListBean;
import dravidor.client.android.hardware.library.bean.BowlFoodStoreBean;
import dravidor.client.android.hardware.library.bean.BowlPetWeightBean;
import dravidor.client.android.hardware.library.bean.BowlPetWeightListBean;
import dravidor.client.android.hardware.library.bean.BowlSettingBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.ControllerCacheParams;
import dravidor.client.android.hardware.library.controller.core.ControllerRunnable;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.BowlPetFeedStatusListBean;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.store.local.cache.CacheResult;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.library.store.remote.HttpBowlStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class BowlController extends BaseControllers {
  /**
   * Fixed lower bound for the statistics and weight requests, used as the request start when no
   * cached list exists.
   */
  public static final long BOWL_STATISTICS_TIME = TimeUtils
		  .getMillsFromDate(2016, 1, 1);

  /**
   * Holder idiom: the JVM initializes SingletonHolder once, on the first getInstance call, so
   * every call returns the same BowlController.
   */
  private static class SingletonHolder {
	public static final BowlController INSTANCE = new BowlController();
  }

  public static BowlController getInstance() {
	return SingletonHolder.INSTANCE;
  }

  /**
   * Private so the holder is the only place that creates an instance.
   */
  private BowlController() {
  }

  public Controller deviceBind(final Account account, final String id, final long petId, final String bowlMac,
							   Listener<Boolean> listener) {
	return runCommandController(account, listener, new ControllerRunnable<Boolean>() {

	  @Override
	  public Boolean run(Controller controller) {
		return account.getHttpStoreManager().getStore(HttpBowlStore.class).deviceBind(controller.getTag(), id, petId, bowlMac);
	  }

	});
  }

  public Controller getDevicePetList(final Account account, Listener<PetListBean> listener) {
	// The cache key has no pet id, so one "BowlPetList" entry serves the whole pet list of the
	// account.
	return runDataController(new ControllerCacheParams(true, true, "BowlPetList"), account, listener, new ControllerRunnable<PetListBean>() {

	  @Override
	  public PetListBean run(Controller controller) {
		PetListBean result = account.getHttpStoreManager().getStore(HttpBowlStore.class).petList(controller.getTag());
		return result;
	  }
	});
  }

  public Controller cancelBind(final Account account, final long petId, Listener<Boolean> listener) {
	return runCommandController(account, listener, new ControllerRunnable<Boolean>() {

	  @Override
	  public Boolean run(Controller controller) {
		return account.getHttpStoreManager().getStore(HttpBowlStore.class).cancelBind(controller.getTag(), petId);
	  }

	  @Override
	  public void onPostRun(Controller controller, Boolean result) {
		super.onPostRun(controller, result);
		// The two remembered pets are cleared only when the server reports success. A failed
		// unbind leaves them in place.
		if(result){
		  BowlPreferencesStore.clearLastDailyFeedPet(account);
		  BowlPreferencesStore.clearLastFeedGuidePet(account);
		}
	  }

	});
  }

  public Controller setSetting(final Account account, final int value, Listener<Boolean> listener) {
	// Hand-written flow instead of runCommandController because a successful write must also
	// update the cached "BowlSetting" bean that getSetting, isPram and canSyncDataTip read.
	final Controller controller = new Controller(account, listener);
	callStart(controller);
	runToAsyncThreadWithHttp(new Runnable() {
	  @Override
	  public void run() {
		try {
		  // Exceptions in this block are printed and reported to the listener through callError.
		  boolean result = account.getHttpStoreManager().getStore(HttpBowlStore.class).setting(controller.getTag(), value);
		  if (result) {
			CacheResult<BowlSettingBean> cache = account.getHttpCacheStoreManager().getCache(BowlSettingBean.class, "BowlSetting");
			BowlSettingBean settingBean = new BowlSettingBean();
			// Reusing the cached bean keeps its other fields and changes only value. Without a
			// cache, a fresh bean holding only value is saved.
			if(cache != null && cache.result != null) {
			  settingBean = cache.result;
			  settingBean.value = value;
			} else {
			  settingBean.value = value;
			}
			account.getHttpCacheStoreManager().saveCache(settingBean, "BowlSetting");
			// callNext and callComplete run after saveCache, so listeners reacting to completion
			// already see the new value through isPram and canSyncDataTip.
			callNext(controller, result);
			callComplete(controller);
		  } else {
			// A false server result is turned into an error with a localized message, so the
			// listener gets no callNext.
			callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2243)));
		  }
		} catch (ClientException e) {
		  e.printStackTrace();
		  callError(controller, e);
		} catch (Exception e) {
		  e.printStackTrace();
		  callError(controller, new ClientException(e));
		}
	  }
	});
	return controller;
  }

  // Setting value is read as a zero-padded bit string; a '0' at index 2 means enabled
  public boolean isPram(final Account account) {
	// Reads only the cache, with no network call. A missing cache or bean counts as enabled.
	CacheResult<BowlSettingBean> result = account.getHttpCacheStoreManager().getCache(BowlSettingBean.class, "BowlSetting");
	boolean z;
	if(result!=null&&result.result!=null){
	  String binaryString=Integer.toBinaryString(result.result.value);
	  StringBuilder sb = new StringBuilder();
	  // Pads on the left to at least four characters. For example, value 5 gives "101", one zero
	  // is added, and the result is "0101".
	  for (int i = binaryString.length(); i <= 3; i++) {
		sb = sb.append("0");
	  }
	  binaryString = sb.append(binaryString).toString();
	  // For values below 16, index 2 is the bit worth 2. Value 5 gives "0101", index 2 is '0', so
	  // the result is true. Value 2 gives "0010", so the result is false.
	  z=binaryString.charAt(2)=='0'?true:false;
	}else{
	  z=true;
	}

	return z;
  }

  // Setting value is read as a zero-padded bit string; a '0' at index 1 means enabled
  public boolean canSyncDataTip(final Account account) {
	CacheResult<BowlSettingBean> result = account.getHttpCacheStoreManager().getCache(BowlSettingBean.class, "BowlSetting");
	boolean z;
	if(result!=null&&result.result!=null){
	  String binaryString=Integer.toBinaryString(result.result.value);
	  StringBuilder sb = new StringBuilder();
	  for (int i = binaryString.length(); i <= 3; i++) {
		sb = sb.append("0");
	  }
	  binaryString = sb.append(binaryString).toString();
	  // For values below 16, index 1 is the bit worth 4. Value 4 gives "0100", index 1 is '1', so
	  // the result is false. Value 3 gives "0011", so the result is true.
	  z=binaryString.charAt(1)=='0'?true:false;
	}else{
	  z=true;
	}

	return z;
  }

  public Controller getSetting(final Account account, Listener<BowlSettingBean> listener) {
	// Cache key "BowlSetting" is the same string that setSetting saves under and that isPram and
	// canSyncDataTip read.
	return runDataController(new ControllerCacheParams(true, true, "BowlSetting"), account, listener, new ControllerRunnable<BowlSettingBean>() {
	  @Override
	  public BowlSettingBean run(Controller controller) {
		BowlSettingBean result = account.getHttpStoreManager().getStore(HttpBowlStore.class).getSetting(controller.getTag());
		return result;
	  }
	});
  }

  public Controller getFeedGuide(final Account account, final long petId, Listener<BowlFeedGuideBean> listener) {
	return runDataController(new ControllerCacheParams(true, true, "FeedGuide", petId), account, listener, new ControllerRunnable<BowlFeedGuideBean>() {

	  @Override
	  public BowlFeedGuideBean run(Controller controller) {
		BowlFeedGuideBean result = account.getHttpStoreManager().getStore(HttpBowlStore.class).feedGuide(controller.getTag(), petId);
		return result;
	  }
	});
  }

  /**
   * pedId is the pet id here. It is sent to the server and also forms the "FeedSetting" cache key
   * that getFeedSetting names with its petId.
   */
  public Controller setFeedSetting(final Account account, final long pedId, final int up, final int down, Listener<Boolean> listener) {
	final Controller controller = new Controller(account, listener);
	callStart(controller);
	runToAsyncThreadWithHttp(new Runnable() {
	  @Override
	  public void run() {
		try {
		  boolean result = account.getHttpStoreManager().getStore(HttpBowlStore.class).setFeeding(controller.getTag(), pedId, up, down);
		  if (result) {
			// Unlike setSetting, callNext fires before the cache is updated, while callComplete
			// waits until saveCache has run.
			callNext(controller, result);
			CacheResult<BowlFeedSettingBean> cache = account.getHttpCacheStoreManager().getCache(BowlFeedSettingBean.class, "FeedSetting", pedId);
			BowlFeedSettingBean settingBean;
			if (cache != null && cache.result != null) {
			  settingBean = cache.result;
			} else {
			  settingBean = new BowlFeedSettingBean();
			}
			// Both limits are overwritten on the cached bean, so any other fields it holds survive
			// the update.
			settingBean.up = up;
			settingBean.down = down;
			account.getHttpCacheStoreManager().saveCache(settingBean, "FeedSetting", pedId);
			callComplete(controller);
		  } else {
			callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2244)));
		  }
		} catch (ClientException e) {
		  e.printStackTrace();
		  callError(controller, e);
		} catch (Exception e) {
		  e.printStackTrace();
		  callError(controller, new ClientException(e));
		}
	  }
	});
	return controller;
  }

  public Controller getFeedSetting(final Account account, final long petId, Listener<BowlFeedSettingBean> listener) {
	// Its cache params use "FeedSetting" and the pet id, the same strings setFeedSetting passes to
	// saveCache.
	return runDataController(new ControllerCacheParams(true, true, "FeedSetting", petId), account, listener,
							 new ControllerRunnable<BowlFeedSettingBean>() {

							   @Override
							   public BowlFeedSettingBean run(Controller controller) {
								 BowlFeedSettingBean result = account.getHttpStoreManager().getStore(HttpBowlStore.class).getFeeding(controller.getTag(), petId);
								 return result;
							   }
							 });
  }

  public Controller getBowlDailyInfo(final Account account, final long petId, final long time, Listener<BowlDailyInfoListBean> listener) {
	return runDataController(new ControllerCacheParams(true, true, "BowlDailyInfo", petId, time), account, listener, new ControllerRunnable<BowlDailyInfoListBean>() {

	  @Override
	  public BowlDailyInfoListBean run(Controller controller) {
		BowlDailyInfoListBean result = account.getHttpStoreManager().getStore(HttpBowlStore.class).getDailyInfo(controller.getTag(), petId, time);
		// Reverses the server's info list in place, so the listener and the cache receive the
		// reverse of the server's order.
		Collections.reverse(result.info);
		return result;
	  }

	});
  }

  public Controller deleteDailyInfo(final Account account, final List<Long> ids, Listener<Boolean> listener) {
	return runCommandController(account, listener, new ControllerRunnable<Boolean>() {

	  @Override
	  public Boolean run(Controller controller) {
		// Joins the ids with commas for the request. For example, [3, 7, 9] becomes "3,7,9" and an
		// empty list becomes "".
		StringBuilder idSb = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
		  if (i != 0) {
			idSb.append(",");
		  }
		  idSb.append(ids.get(i));
		}
		boolean result = account.getHttpStoreManager().getStore(HttpBowlStore.class).deleteDailyInfo(controller.getTag(), idSb.toString());
		return result;
	  }

	});
  }

  public Controller uploadElectricity(final Account account, final String id, final int power, final String mac, Listener<Boolean> listener) {
	return runCommandController(account, listener, new ControllerRunnable<Boolean>() {

	  @Override
	  public Boolean run(Controller controller) {
		return account.getHttpStoreManager().getStore(HttpBowlStore.class).uploadElectricity(controller.getTag(), id, power, mac);
	  }

	});
  }

  /**
   * Returns the day of the last cached entry. The caller checks that the list is non-empty first,
   * since get(-1) would throw.
   */
  private long getStartMillsForStatistics(BowlDailyStatisticListBean bean) {
	int lastIndex = bean.statistics.size() - 1;
	BowlDailyStatisticsBean lastInfoBean = bean.statistics.get(lastIndex);
	return lastInfoBean.day;
  }

  /**
   * Drops every cached entry whose day is at or after start, then appends the fetched entries.
   * Cached days d1, d2, d3 with start d3 keep d1 and d2, then add the server's d3 onward. The
   * cached list is mutated and returned.
   */
  private List<BowlDailyStatisticsBean> updateStaticsData(long start, BowlDailyStatisticListBean cache, BowlDailyStatisticListBean result) {
	Iterator<BowlDailyStatisticsBean> iterator = cache.statistics.iterator();
	while (iterator.hasNext()) {
	  BowlDailyStatisticsBean cacheItem = iterator.next();
	  if (cacheItem.day >= start) {
		iterator.remove();
	  }
	}
	List<BowlDailyStatisticsBean> cacheData = cache.statistics;
	cacheData.addAll(result.statistics);
	return cacheData;
  }

  /**
   * Same merge as updateStaticsData, keyed on each weight's time instead of day. Entries from
   * start onward are replaced by the fetched weights.
   */
  private List<BowlPetWeightBean> updateWeighttaticsData(long start, BowlPetWeightListBean cache, BowlPetWeightListBean result) {
	Iterator<BowlPetWeightBean> iterator = cache.weights.iterator();
	while (iterator.hasNext()) {
	  BowlPetWeightBean cacheItem = iterator.next();
	  if (cacheItem.time >= start) {
		iterator.remove();
	  }
	}
	List<BowlPetWeightBean> cacheData = cache.weights;
	cacheData.addAll(result.weights);
	return cacheData;
  }

  public Controller getLastTenDaysDailyStatistics(final Account account, final long petId, Listener<BowlDailyStatisticListBean> listener) {
	return runDataController(new ControllerCacheParams(true, true, "lastTenDaysDailyStatistics", petId), account, listener, new ControllerRunnable<BowlDailyStatisticListBean>() {
	  @Override
	  public BowlDailyStatisticListBean run(Controller controller) {
		long end = TimeUtils.getDayMills(System.currentTimeMillis());
		// 9 * 24 * 60 * 60 * 1000 = 777,600,000 fits in an int, so the product does not overflow.
		// With both end days counted, the range spans ten days ending today.
		long start = end - 9 * 24 * 60 * 60 * 1000;
		return account.getHttpStoreManager().getStore(HttpBowlStore.class).getDailyStatistics(controller.getTag(), petId, start, end);
	  }
	});
  }

  public Controller saveDailyStatisticsCache(final Account account, final long petId, final BowlDailyStatisticListBean result, Listener<Boolean> listener) {
	return runIOController(account, listener, new ControllerRunnable<Boolean>() {

	  @Override
	  public Boolean run(Controller controller) {
		// Writes under "DailyStatistics" and the pet id, the entry that getDailyStatistics reads
		// as its incremental base.
		account.getHttpCacheStoreManager().saveCache(result, "DailyStatistics", petId);
		return true;
	  }

	});
  }

  public Controller getDailyStatistics(final Account account, final long petId, Listener<BowlDailyStatisticListBean> listener) {
	final Controller controller = new Controller(account, listener);
	callStart(controller);
	// The cache read runs on the IO command queue, and the HTTP fetch is then chained onto the
	// HTTP thread. The listener can therefore get the cached list before the network result.
	runToAsyncCommandQueueWithIO(new Runnable() {
	  @Override
	  public void run() {
		long end = TimeUtils.getDayMills(System.currentTimeMillis());
		CacheResult<BowlDailyStatisticListBean> cache = account.getHttpCacheStoreManager().getCache(BowlDailyStatisticListBean.class, "DailyStatistics", petId);
		long start;
		if (cache != null && cache.result != null && cache.result.statistics != null && cache.result.statistics.size() > 0) {
		  callCacheComplete(controller, cache.result);
		  // The fetch restarts at the last cached day rather than the day after. That day may have
		  // been incomplete when cached, and updateStaticsData replaces it.
		  start = getStartMillsForStatistics(cache.result);
		} else {
		  callCacheFail(controller);
		  // Without a usable cache, the full history from BOWL_STATISTICS_TIME is requested.
		  start = BOWL_STATISTICS_TIME;
		}
		final long requestStart = start;
		runToAsyncThreadWithHttp(new Runnable() {
		  @Override
		  public void run() {
			try {
			  BowlDailyStatisticListBean result = account.getHttpStoreManager().getStore(HttpBowlStore.class).
					  getDailyStatistics(controller.getTag(), petId, requestStart, end);
			  if (result == null) {
				// A null response is turned into a generic exception, which the catch below wraps
				// in a ClientException for callError.
				throw new Exception();
			  }
			  if (result.statistics == null) {
				result.statistics = new ArrayList<>();
			  }
			  // The merge happens even when the cached list is empty, in which case the result is
			  // just the fetched entries.
			  if (cache != null && cache.result != null && cache.result.statistics !=null) {
				result.statistics = updateStaticsData(requestStart, cache.result, result);
			  }
			  callNext(controller, result);
			  callComplete(controller);
			  // The merged list is saved after completion and becomes the base for the next
			  // incremental call.
			  account.getHttpCacheStoreManager().saveCache(result, "DailyStatistics", petId);
			} catch (ClientException e) {
			  e.printStackTrace();
			  callError(controller, e);
			} catch (Exception e) {
			  e.printStackTrace();
			  callError(controller, new ClientException(e));
			}
		  }
		});
	  }
	});
	return controller;
  }

  public Controller saveRecordToFile(final Account account, final String id, final String version, final String mac, final String data, Listener<Boolean> listener) {
	return runIOController(account, listener, new ControllerRunnable<Boolean>() {

	  @Override
	  public Boolean run(Controller controller) {
		 try {
			// Records for every device share the "bow_record" directory under the app cache dir.
			// bowlUploadRecords scans this same directory.
			File cacheDir = new File(BaseApplication.app.getCacheDir(), "bow_record");
			if (!cacheDir.exists()) {
			  cacheDir.mkdirs();
			}
			// The name encodes the upload parameters, for example id "A1", version "0102" and mac
			// "X" give "A1_0102-X.data". bowlUploadRecords parses it back by the first '_', '-'
			// and '.'.
			File cacheFile = new File(cacheDir, id + "_" + version + "-" + mac + ".data");
			if (!cacheFile.exists()) {
			  cacheFile.createNewFile();
			}
		   LogUtils.e("bowl","saveRecordToFile----"+data);
		   // Data is appended, so repeated calls with the same id, version and mac accumulate in
		   // one file until it is uploaded.
		   FileUtilsImp.writeAppendUtf8(cacheFile,data);
		 }catch (IOException e){
		   // Any IOException from creating or writing the file becomes a ClientException with a
		   // localized message.
		   throw new ClientException(PetStringUtil.getString(R.string.pet_text_2349));
		 }
		return true;
	  }
	});
  }

  public Controller bowlUploadRecords(final Account account, Listener<Boolean> listener) {
	return runIOController(account, listener, new ControllerRunnable<Boolean>() {
	  @Override
	  public void onPreRun(Controller controller) {
		super.onPreRun(controller);

	  }
	  @Override
	  public Boolean run(Controller controller) {
		File cacheDir = new File(BaseApplication.app.getCacheDir(), "bow_record");
		if(cacheDir.exists()&&cacheDir.isDirectory()){
		  // listFiles returns null on an I/O problem, which is checked here. An empty directory
		  // simply uploads nothing.
		  File[] files = cacheDir.listFiles();
		  if(files!=null){
			for(File file:files) {
			  try{
				// File names have the form <id>_<version>-<mac>.data
				String id=file.getName().substring(0,file.getName().indexOf("_"));
				String version=file.getName().substring(file.getName().indexOf("_")+1,file.getName().indexOf("-"));
				String mac=file.getName().substring(file.getName().indexOf("-")+1,file.getName().indexOf("."));
				String data= FileUtils.readUtf8(file);
				// Integer division splits the data into 20-character records. For example, 45
				// characters give two records and the last 5 characters are not uploaded.
				int count=data.length()/20;
				List<String> datas=new ArrayList<String>();
				for(int i=0;i<count;i++){
				  datas.add(data.substring(i*20,i*20+20));
				}
				byte[] versionBytes = HexString.hexToBuffer(version);
				byte[] tmp = new byte[4];
				// The version bytes are right-aligned in a 4-byte buffer, so two bytes land in
				// tmp[2] and tmp[3] with zeros in front. More than four bytes makes arraycopy
				// throw, and the file is skipped.
				System.arraycopy(versionBytes, 0,tmp, 4 - versionBytes.length, versionBytes.length);
				if(account.getHttpStoreManager().getStore(HttpBowlStore.class).upload(controller.getTag(),id, IntegerUtils.bytesToInt2(tmp,0),mac,datas)){
				  // A file is deleted only after a successful upload. Failed files stay for the
				  // next call.
				  file.delete();
				}
			  }catch (Exception e){
				// Errors are caught per file, so one bad file does not stop the others. The method
				// returns true regardless.
				e.printStackTrace();
			  }

			}
		  }

		}
		return true;
	  }

	});
  }

  public Controller getDailySumCache(Account account, final long time, final long petId, Listener<BowlDailySumBean> listener) {
	// Uses the same cache params as dailySum, but run returns null, so this runnable fetches
	// nothing from the server itself.
	return runDataController(new ControllerCacheParams(true, true, "BowldailySum", petId, time), account, listener, new ControllerRunnable<BowlDailySumBean>() {

	  @Override
	  public BowlDailySumBean run(Controller controller) {
		return null;
	  }

	  @Override
	  public void onPreCacheComplete(Controller controller, BowlDailySumBean cache) {
		super.onPreCacheComplete(controller, cache);
	  }
	});
  }

  public Controller dailySum(final Account account, final long time, final long petId, Listener<BowlDailySumBean> listener) {
	// The server call takes time before petId, while the cache params list petId first.
	return runDataController(new ControllerCacheParams(true, true, "BowldailySum", petId, time), account, listener, new ControllerRunnable<BowlDailySumBean>() {

	  @Override
	  public BowlDailySumBean run(Controller controller) {
		return account.getHttpStoreManager().getStore(HttpBowlStore.class).dailySum(controller.getTag(), time, petId);
	  }

	  @Override
	  public void onPostRun(Controller controller, BowlDailySumBean result) {
		super.onPostRun(controller, result);
		// The current food reported by the server is remembered per pet in preferences. A null
		// currentFood leaves the stored value as it is.
		if (result.currentFood != null) {
		  BowlPreferencesStore.savePetFood(account, petId, result.currentFood);
		}
	  }

	});
  }

  public Controller getFoodStore(final Account account, final long petId, Listener<BowlFoodStoreBean> listener) {
	return runDataController(new ControllerCacheParams(true, true, "bowlFoodStore", petId), account, listener, new ControllerRunnable<BowlFoodStoreBean>() {

	  @Override
	  public BowlFoodStoreBean run(Controller controller) {
		return account.getHttpStoreManager().getStore(HttpBowlStore.class).getFoodStore(controller.getTag(), petId);
	  }

	  @Override
	  public void onPostRun(Controller controller, BowlFoodStoreBean result) {
		super.onPostRun(controller, result);
		// Same preference update as dailySum, keyed by the same pet id.
		if (result.currentFood != null) {
		  BowlPreferencesStore.savePetFood(account, petId, result.currentFood);
		}
	  }

	});
  }

  public Controller addFood(final Account account, final long petId, final int foodId, final int foodType, final int count, Listener<Boolean> listener) {
	return runCommandController(account, listener, new ControllerRunnable<Boolean>() {

	  @Override
	  public Boolean run(Controller controller) {
		return account.getHttpStoreManager().getStore(HttpBowlStore.class).addFood(controller.getTag(), petId, foodId, foodType, count);
	  }

	});
  }

  public Controller getLastTenDaysPetWeight(final Account account, final long petId, Listener<BowlPetWeightListBean> listener) {
	// Ten-day window computed exactly as in getLastTenDaysDailyStatistics, under its own
	// "lastTenDaysPetStatistics" cache key.
	return runDataController(new ControllerCacheParams(true, true, "lastTenDaysPetStatistics", petId), account, listener, new ControllerRunnable<BowlPetWeightListBean>() {
	  @Override
	  public BowlPetWeightListBean run(Controller controller) {
		long end = TimeUtils.getDayMills(System.currentTimeMillis());
		long start = end - 9 * 24 * 60 * 60 * 1000;
		return account.getHttpStoreManager().getStore(HttpBowlStore.class).getPetWeight(controller.getTag(), petId, start, end);
	  }
	});
  }

  public Controller getPetWeight(final Account account, final long petId, Listener<BowlPetWeightListBean> listener) {
	// Mirrors getDailyStatistics for weights: the cache is read on the IO queue, the fetch runs on
	// the HTTP thread, and the data is merged by time and saved under "PetWeightStatistics".
	final Controller controller = new Controller(account, listener);
	callStart(controller);
	runToAsyncCommandQueueWithIO(new Runnable() {
	  @Override
	  public void run() {
		long end = TimeUtils.getDayMills(System.currentTimeMillis());
		CacheResult<BowlPetWeightListBean> cache = account.getHttpCacheStoreManager().getCache(BowlPetWeightListBean.class, "PetWeightStatistics", petId);
		long start;
		if (cache != null && cache.result != null && cache .result.weights!= null && cache.result.weights.size() > 0) {
		  callCacheComplete(controller, cache.result);
		  int lastIndex = cache.result.weights.size() - 1;
		  BowlPetWeightBean lastInfoBean = cache.result.weights.get(lastIndex);
		  // The fetch restarts at the time of the last cached weight, and updateWeighttaticsData
		  // replaces entries from that time onward.
		  start = lastInfoBean.time;
		} else {
		  callCacheFail(controller);
		  start = BOWL_STATISTICS_TIME;
		}
		final long requestStart = start;
		runToAsyncThreadWithHttp(new Runnable() {
		  @Override
		  public void run() {
			try {
			  BowlPetWeightListBean result = account.getHttpStoreManager().getStore(HttpBowlStore.class).
					  getPetWeight(controller.getTag(), petId, requestStart, end);
			  if (result == null) {
				// A null response becomes a generic exception, reported through callError as a
				// wrapped ClientException.
				throw new Exception();
			  }
			  if (result.weights == null) {
				result.weights = new ArrayList<>();
			  }
			  if (cache != null && cache.result != null && cache.result.weights !=null) {
				result.weights = updateWeighttaticsData(requestStart, cache.result, result);
			  }
			  callNext(controller, result);
			  callComplete(controller);
			  // Saved after completion, so the next call fetches only from its last entry.
			  account.getHttpCacheStoreManager().saveCache(result, "PetWeightStatistics", petId);
			} catch (ClientException e) {
			  e.printStackTrace();
			  callError(controller, e);
			} catch (Exception e) {
			  e.printStackTrace();
			  callError(controller, new ClientException(e));
			}
		  }
		});
	  }
	});
	return controller;
  }

  public Controller getFoodList(final Account account, final long petId, Listener<BowlFoodListBean> listener) {
	return runDataController(new ControllerCacheParams(true, true, "getFoodList"), account, listener, new ControllerRunnable<BowlFoodListBean>() {

	  @Override
	  public BowlFoodListBean run(Controller controller) {
		return account.getHttpStoreManager().getStore(HttpBowlStore.class).getFoodList(controller.getTag(), petId);
	  }

	  @Override
	  public void onPostRun(Controller controller, BowlFoodListBean result) {
		super.onPostRun(controller, result);
		// Same current-food preference update as dailySum and getFoodStore.
		if (result.currentFood != null) {
		  BowlPreferencesStore.savePetFood(account, petId, result.currentFood);
		}
	  }

	});
  }

  public Controller setPetWeight(final Account account, final long petId, final float weight, final long time, Listener<Boolean> listener) {
	return runCommandController(account, listener, new ControllerRunnable<Boolean>() {

	  @Override
	  public Boolean run(Controller controller) {
		return account.getHttpStoreManager().getStore(HttpBowlStore.class).setPetWeight(controller.getTag(), petId, weight, time);
	  }

	  @Override
	  public void onPostRun(Controller controller, Boolean result) {
		super.onPostRun(controller, result);
		// The first pet whose id matches gets the new weight. The list is then written back to the
		// account and to the logged-in account record. With no match, nothing changes.
		List<PetBean> pets = account.getPets();
		PetBean pet = null;
		for (PetBean p : pets) {
		  if (p.id == petId) {
			pet = p;
			break;
		  }
		}
		if (pet != null) {
		  pet.weightRecord = weight;
		  account.setPets(pets);
		  account.updateToLoginAccount();
		}
	  }

	});
  }

  public Controller getPetFeedStatus(final Account account, final long petId, final long start,final long end, Listener<BowlPetFeedStatusListBean> listener) {
	boolean isNeedCache = true;
	// A range that contains the current server time is still changing, so it is not cached
	if (start <= BaseApplication.getServerTime() && BaseApplication.getServerTime() <= end) {
	  isNeedCache = false;
	}
	return runDataController(new ControllerCacheParams(isNeedCache, isNeedCache, "getPetFeedStatus", petId, start, end), account, listener, new ControllerRunnable<BowlPetFeedStatusListBean>() {
	  // The flag belongs to this runnable instance, so each call has its own. It starts true and
	  // is cleared once cached data has been delivered.
	  boolean isNeedHttp = true;
	  @Override
	  public void onPreCacheComplete(Controller controller, BowlPetFeedStatusListBean cache) {
		super.onPreCacheComplete(controller, cache);
		isNeedHttp = false;
	  }
	  @Override
	  public BowlPetFeedStatusListBean run(Controller controller) {
		// After a cache hit, run returns null without any request. Otherwise the range is fetched
		// from the server.
		return !isNeedHttp ? null : account.getHttpStoreManager().getStore(HttpBowlStore.class).getPetFeedStatus(controller.getTag(), petId, start,end);
	  }

	});
  }
}
