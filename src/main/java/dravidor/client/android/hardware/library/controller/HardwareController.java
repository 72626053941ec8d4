/*
 * Exposes the pet-hardware operations (binding, device info, notices, locations, fences, walks,
 * Bluetooth, health and step data) as asynchronous calls that each return a Controller and report
 * through a Listener. Most methods hand a ControllerRunnable to the base class: its run method
 * calls the matching HttpHardwareStore request, and the overridden hooks copy results into the
 * preference stores or the login account. Location, fence-restore, health-status and
 * sports-history calls build their Controller by hand and drive callStart, callNext, callComplete
 * and callError themselves. The health-status and sports-history calls share in-flight requests
 * through two maps keyed by pet and time range, so repeated calls reuse one network request.
 */
package dravidor.client.android.hardware.library.controller;

import callara.client.android.exception.ClientException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.DeviceInfoBean;
import dravidor.client.android.hardware.library.bean.HardwareWalkTimeIntervalBean;
import dravidor.client.android.hardware.library.bean.HealthManageBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.SettingNoticeBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.ControllerCacheParams;
import dravidor.client.android.hardware.library.controller.core.ControllerRunnable;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.LocationStatusBean;
import dravidor.client.android.hardware.library.http.bean.LocationStatusListBean;
import dravidor.client.android.hardware.library.http.bean.LocationsBean;
import dravidor.client.android.hardware.library.http.bean.PetHealthStatusListBean;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.http.bean.PetLocationBean;
import dravidor.client.android.hardware.library.http.bean.PetLocationListBean;
import dravidor.client.android.hardware.library.http.bean.StepRankListBean;
import dravidor.client.android.hardware.library.store.local.cache.CacheResult;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.library.store.local.sharepre.HardwarePreferencesStore;
import dravidor.client.android.hardware.library.store.remote.HttpHardwareStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class HardwareController extends BaseControllers {

	/**
	 * In-flight health-status requests keyed by "petId,timeKey". An entry is added on the calling
	 * thread before the request starts and removed in the HTTP runnable's finally block, so a key
	 * is present only while its network request is pending.
	 */
	private Map<String, Controller> mRunningGetPetHealthStatusControllers = new HashMap<String, Controller>();

	/**
	 * In-flight sports-history requests, keyed and cleaned up the same way as the health-status
	 * map.
	 */
	private Map<String, Controller> mRunningGetSportsHistoryControllers = new HashMap<String, Controller>();

	/**
	 * Lazy holder idiom: the JVM creates INSTANCE when SingletonHolder is first touched, which
	 * happens on the first call here.
	 */
	public static HardwareController getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private HardwareController() {
	}

	/**
	 * The caller's type is passed straight to the bind request; on completion the stored walk-pet
	 * choice is flagged as changed so walk screens reload their pet set.
	 */
	public Controller deviceBind(final Account account, final String id, final String code, final int type, final long petId,
			final Listener<DeviceInfoBean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<DeviceInfoBean>() {
			public DeviceInfoBean run(Controller controller) {
				DeviceInfoBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
						.deviceBind(controller.getTag(), id, code, type, petId);
				return result;
			};

			@Override
			public void onPostRun(Controller controller, DeviceInfoBean result) {
				super.onPostRun(controller, result);
				HardwarePreferencesStore.setLastChoiceWalkPetsIsChange(account, true);
			}
		});
	}

	/**
	 * Same request as deviceBind with the bind type fixed to 2.
	 */
	public Controller deviceBindByQRCode(final Account account, final String id, final String code, final long petId,
			final Listener<DeviceInfoBean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<DeviceInfoBean>() {
			public DeviceInfoBean run(Controller controller) {
				DeviceInfoBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
						.deviceBind(controller.getTag(), id, code, 2, petId);
				return result;
			};

			@Override
			public void onPostRun(Controller controller, DeviceInfoBean result) {
				super.onPostRun(controller, result);
				HardwarePreferencesStore.setLastChoiceWalkPetsIsChange(account, true);
			}
		});
	}

	/**
	 * Cached data request; the cache entry is told apart by the "DeviceInfo" name together with
	 * petId, so each pet keeps its own device info.
	 */
	public Controller deviceInfo(final Account account, final long petId, final Listener<DeviceInfoBean> listener) {
		return runDataController(new ControllerCacheParams(true, true, "DeviceInfo", petId), account, listener,
				new ControllerRunnable<DeviceInfoBean>() {
					public DeviceInfoBean run(Controller controller) {
						DeviceInfoBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
								.deviceInfo(controller.getTag(), petId);
						return result;
					};
				});
	}

	/**
	 * The pet list is cached under the fixed name "beibeiPetList", so one entry holds the list for
	 * the account.
	 */
	public Controller getDevicePetList(final Account account, final Listener<PetListBean> listener) {
		return runDataController(new ControllerCacheParams(true, true, "beibeiPetList"), account, listener,
				new ControllerRunnable<PetListBean>() {
					public PetListBean run(Controller controller) {
						PetListBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
								.petList(controller.getTag());
						// Pets whose device has online status 4 are listed first
						List<PetBean> petBeanList = new ArrayList<PetBean>();
						List<PetBean> otherPetBeanList = new ArrayList<PetBean>();
						for (PetBean bean : result.pets) {
							if (bean.deviceInfo != null && bean.deviceInfo.onlineStatus == 4) {
								petBeanList.add(bean);
							} else {
								otherPetBeanList.add(bean);
							}
						}
						petBeanList.addAll(otherPetBeanList);
						result.pets = petBeanList;
						return result;
					}
				});
	}

	/**
	 * The hook writes the requested notice value, not the server result, to the account returned
	 * by AccountManager.getLoginAccount() and then persists it with updateToLoginAccount.
	 */
	public Controller setNotice(final Account account, final int notice, final Listener<Boolean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
			public Boolean run(Controller controller) {
				return account.getHttpStoreManager().getStore(HttpHardwareStore.class).setNotice(controller.getTag(), notice);
			}

			public void onPostRun(Controller controller, Boolean result) {
				super.onPostRun(controller, result);
				Account loginAccount = AccountManager.getInstance().getLoginAccount();
				loginAccount.setHardwareNoticeSetting(notice);
				loginAccount.updateToLoginAccount();
			}
		});
	}

	/**
	 * Combines a cached value with a fresh one: the pre-run hook reports the notice setting
	 * already held by the account, and the post-run hook stores the server's web URL data and
	 * notice value.
	 */
	public Controller getNotice(final Account account, final Listener<SettingNoticeBean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<SettingNoticeBean>() {
			public SettingNoticeBean run(Controller controller) {
				SettingNoticeBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
						.getNotice(controller.getTag());
				return result;
			}

			@Override
			public void onPostRun(Controller controller, SettingNoticeBean result) {
				super.onPostRun(controller, result);
				HardwarePreferencesStore.saveDeviceWebUrl(account, result);
				Account loginAccount = AccountManager.getInstance().getLoginAccount();
				loginAccount.setHardwareNoticeSetting(result.notice);
				loginAccount.updateToLoginAccount();
			}

			@Override
			public void onPreRun(Controller controller) {
				super.onPreRun(controller);
				// Reports the locally held setting to the listener as a cache result, so the UI
				// has a value before the network answer arrives.
				callCacheComplete(controller, account.getHardwareNoticeSetting());
			}
		});
	}

	public Controller deviceOff(final Account account, final long petId, final Listener<Boolean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
			public Boolean run(Controller controller) {
				return account.getHttpStoreManager().getStore(HttpHardwareStore.class).deviceOff(controller.getTag(), petId);
			}
		});
	}

	/**
	 * On a true result every stored pet choice that could still point at the unbound pet is reset.
	 * A false result leaves the preferences untouched.
	 */
	public Controller cancelBind(final Account account, final long petId, final Listener<Boolean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
			public Boolean run(Controller controller) {
				return account.getHttpStoreManager().getStore(HttpHardwareStore.class).cancelBind(controller.getTag(), petId);
			}

			@Override
			public void onPostRun(Controller controller, Boolean result) {
				super.onPostRun(controller, result);
				if (result) {
					HardwarePreferencesStore.setLastChoiceWalkPetsIsChange(account, true);
					// Removes only this pet from the saved walk selection, while the health,
					// location and track choices are cleared outright.
					HardwarePreferencesStore.deleteLastChoiceWalkPet(account, petId);
					HardwarePreferencesStore.clearLastChoiceHealthPet(account);
					HardwarePreferencesStore.clearLastChoiceLocationPet(account);
					HardwarePreferencesStore.clearLastChoiceTrackPet(account);
				}
			}
		});
	}

	/**
	 * Builds its own Controller instead of using the base helpers, so it can reject an empty
	 * answer and save each pet's location after the listener has been told.
	 */
	public Controller getDeviceLocation(final Account account, final int type, final List<Long> petIds,
			final Listener<PetLocationListBean> listener) {
		final Controller controller = new Controller(account, listener);
		callStart(controller);
		runToAsyncThreadWithHttp(new Runnable() {
			@Override
			public void run() {
				try {
					// A cancelled controller gets no callbacks at all: no next, complete or error.
					if (!controller.isCancel()) {
						PetLocationListBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
								.deviceLocation(controller.getTag(), type, petIds);
						// A null or empty location list is treated as a failure: the bare
						// Exception lands in the catch-all below and becomes the generic
						// data-fetch error.
						if (result == null || result.petLocations == null || result.petLocations.isEmpty()) {
							throw new Exception();
						}
						callNext(controller, result);
						callComplete(controller);
						// Type 1 results go to the last-location store and type 2 to the last-walk
						// store, each keyed by the bean's own petId. Any other type is delivered
						// but not saved.
						if (type == 1) {
							for (PetLocationBean locationBean : result.petLocations) {
								HardwarePreferencesStore.saveLastLocaPetLocation(account, locationBean.petId, locationBean);
							}
						} else if (type == 2) {
							for (PetLocationBean locationBean : result.petLocations) {
								HardwarePreferencesStore.saveLastWalkPetLocation(account, locationBean.petId, locationBean);
							}
						}
					}
				} catch (ClientException e) {
					callError(controller, e);
				} catch (Exception e) {
					callError(controller, new ClientException(PetStringUtil.getString(R.string.exception_getdata_fail)));
				}
			}
		});
		return controller;
	}

	/**
	 * The server call takes a list of pets, so the single petId is wrapped. The radius is saved
	 * locally only when the server returns true.
	 */
	public Controller setFence(final Account account, final long petId, final int radius, final Listener<Boolean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
			public Boolean run(Controller controller) {
				List<Long> petIds = new ArrayList<Long>();
				petIds.add(petId);
				return account.getHttpStoreManager().getStore(HttpHardwareStore.class)
						.setFence(controller.getTag(), petIds, radius);
			}

			@Override
			public void onPostRun(Controller controller, Boolean result) {
				super.onPostRun(controller, result);
				if (result) {
					HardwarePreferencesStore.saveFenceByPetId(account, petId, radius);
				}
			}
		});
	}

	/**
	 * Re-sends the fence radius saved locally for the first pet in petIds to every pet in the
	 * list.
	 */
	public Controller restoreFence(final Account account, final List<Long> petIds, final Listener<Boolean> listener) {
		final Controller controller = new Controller(account, listener);
		callStart(controller);
		runToAsyncThreadWithHttp(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty petIds makes get(0) throw, which the catch-all turns into the
					// generic data-fetch error.
					int fence = HardwarePreferencesStore.getFenceByPetId(account, petIds.get(0));
					// Falls back to 100 when nothing usable is saved; for example a stored 0 or -1
					// is sent as 100, while a stored 250 is sent unchanged.
					if (fence <= 0) {
						fence = 100;
					}
					boolean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
							.setFence(controller.getTag(), petIds, fence);
					if (result) {
						// Only the first pet's radius is written back, even when several pets were
						// sent.
						HardwarePreferencesStore.saveFenceByPetId(account, petIds.get(0), fence);
					}
					callNext(controller, result);
					callComplete(controller);
				} catch (ClientException e) {
					callError(controller, e);
				} catch (Exception e) {
					callError(controller, new ClientException(PetStringUtil.getString(R.string.exception_getdata_fail)));
				}
			}
		});
		return controller;
	}

	public Controller getPetLocationList(final Account account, final long petId, final long date, final Listener<LocationsBean> listener) {
		// Passes null cache parameters, unlike the other data requests here, which all supply a
		// ControllerCacheParams.
		return runDataController(null, account, listener, new ControllerRunnable<LocationsBean>() {
			public LocationsBean run(Controller controller) {
				LocationsBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class).petLocationList(controller.getTag(), petId, date);
				return result;
			}
		});
	}

	/**
	 * Deduplicates by key: the first caller starts a cache read plus a network request; later
	 * callers with the same key, while that request is pending, get the same Controller and a
	 * cache read only.
	 */
	public Controller getPetHealthStatus(final Account account, final long petId, final String timeKey,
			final Listener<List<Long>> listener) {
		// timeKey must hold two comma-separated numbers, because the request later splits the key
		// into three longs. For example, petId 7 and timeKey "1000,2000" give key "7,1000,2000".
		final String key = petId + "," + timeKey;
		Controller controller = null;
		if (mRunningGetPetHealthStatusControllers.containsKey(key)) {
			final Controller runningController = mRunningGetPetHealthStatusControllers.get(key);
			// The running controller's listener is replaced, so the pending network result goes to
			// the newest caller's listener.
			runningController.setListener(listener);
			callStart(runningController);
			controller = runningController;
			runToAsyncCommandQueueWithIO(new Runnable() {
				@Override
				public void run() {
					CacheResult<PetHealthStatusListBean> cache = account.getHttpCacheStoreManager().getCache(
							PetHealthStatusListBean.class, key);
					if (cache != null && cache.result != null) {
						callCacheComplete(runningController, getDateTimeFromLocationStatusBean(cache.result.healthStatus));
					} else {
						callCacheFail(runningController);
					}
				}
			});
		} else {
			final Controller newController = new Controller(account, listener);
			// Registered before any async work starts, so a second call made at once finds this
			// entry and does not start a second request.
			mRunningGetPetHealthStatusControllers.put(key, newController);
			callStart(newController);
			controller = newController;
			runToAsyncCommandQueueWithIO(new Runnable() {
				@Override
				public void run() {
					CacheResult<PetHealthStatusListBean> cache = account.getHttpCacheStoreManager().getCache(
							PetHealthStatusListBean.class, key);
					if (cache != null && cache.result != null) {
						callCacheComplete(newController, getDateTimeFromLocationStatusBean(cache.result.healthStatus));
					} else {
						callCacheFail(newController);
					}
					// The HTTP request is queued from inside the cache runnable, so the cached
					// answer is always reported before the network request begins.
					runToAsyncThreadWithHttp(new Runnable() {
						public void run() {
							try {
								// With key "7,1000,2000" this gives petId 7 and the two time
								// values 1000 and 2000. A timeKey without exactly one comma leads
								// to an index or number-format exception, which ends in the
								// generic error.
								String[] keys = key.split(",");
								PetHealthStatusListBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
										.petHealthStatus(newController.getTag(), Long.valueOf(keys[0]),Long.valueOf(keys[1]), Long.valueOf(keys[2]));
								if (result == null) {
									// A null response becomes a ClientException with no message,
									// which the ClientException branch below hands to the
									// listener.
									throw new ClientException();
								}
								callNext(newController, getDateTimeFromLocationStatusBean(result.healthStatus));
								callComplete(newController);
								// The fresh response replaces the cache entry under the same key
								// only after the listener has been told.
								account.getHttpCacheStoreManager().saveCache(result, key);
							} catch (ClientException e) {
								callError(newController, e);
							} catch (Exception e) {
								callError(newController,
										new ClientException(PetStringUtil.getString(R.string.exception_getdata_fail)));
							} finally {
								// Runs on success and on every error, so a failed request never
								// blocks later requests for the same key.
								mRunningGetPetHealthStatusControllers.remove(key);
							}
						}
					});
				}
			});
		}
		return controller;
	}
	
	/**
	 * Reduces status entries to their day values in list order; a null list yields an empty list
	 * rather than null.
	 */
	private List<Long> getDateTimeFromLocationStatusBean(List<LocationStatusBean> result){
		List<Long> data = new ArrayList<Long>();
		if(result != null){
			for(LocationStatusBean item : result){
				data.add(item.day);
			}
		}
		return data;
	}

	/**
	 * Same deduplication, cache-first reporting and key format as getPetHealthStatus, but for
	 * location status data kept in its own map.
	 */
	public Controller getSportsHistory(final Account account, final long petId, final String timeKey,
			final Listener<List<Long>> listener) {
		final String key = petId + "," + timeKey;
		Controller controller = null;
		if (mRunningGetSportsHistoryControllers.containsKey(key)) {
			final Controller runningController = mRunningGetSportsHistoryControllers.get(key);
			runningController.setListener(listener);
			callStart(runningController);
			controller = runningController;
			runToAsyncCommandQueueWithIO(new Runnable() {
				@Override
				public void run() {
					CacheResult<LocationStatusListBean> cache = account.getHttpCacheStoreManager().getCache(
							LocationStatusListBean.class, key);
					if (cache != null && cache.result != null) {
						callCacheComplete(runningController, getDateTimeFromLocationStatusBean(cache.result.locationStatus));
					} else {
						callCacheFail(runningController);
					}
				}
			});
		} else {
			final Controller newController = new Controller(account, listener);
			mRunningGetSportsHistoryControllers.put(key, newController);
			callStart(newController);
			controller = newController;
			runToAsyncCommandQueueWithIO(new Runnable() {
				@Override
				public void run() {
					CacheResult<LocationStatusListBean> cache = account.getHttpCacheStoreManager().getCache(
							LocationStatusListBean.class, key);
					if (cache != null && cache.result != null) {
						callCacheComplete(newController, getDateTimeFromLocationStatusBean(cache.result.locationStatus));
					} else {
						callCacheFail(newController);
					}
					runToAsyncThreadWithHttp(new Runnable() {
						public void run() {
							try {
								String[] keys = key.split(",");
								LocationStatusListBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
										.petLocationStatus(newController.getTag(), Long.valueOf(keys[0]),Long.valueOf(keys[1]), Long.valueOf(keys[2]));
								// This path has no null check on the response; a null result
								// surfaces as the generic data-fetch error through the catch-all
								// branch.
								callNext(newController, getDateTimeFromLocationStatusBean(result.locationStatus));
								callComplete(newController);
								account.getHttpCacheStoreManager().saveCache(result, key);
							} catch (ClientException e) {
								callError(newController, e);
							} catch (Exception e) {
								callError(newController,
										new ClientException(PetStringUtil.getString(R.string.exception_getdata_fail)));
							} finally {
								mRunningGetSportsHistoryControllers.remove(key);
							}
						}
					});
				}
			});
		}
		return controller;
	}
	
	public Controller uploadUserLocaion(final Account account, final long lat, final long lng, final Listener<Boolean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
			public Boolean run(Controller controller) {
				return account.getHttpStoreManager().getStore(HttpHardwareStore.class)
						.uploadUserLocaion(controller.getTag(), lat, lng);
			}
		});
	}

	/**
	 * The pre-run hook gets no result, so the chosen pets are saved whether or not the walk
	 * request succeeds.
	 */
	public Controller openWalk(final Account account, final List<Long> petIds, final Listener<HardwareWalkTimeIntervalBean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<HardwareWalkTimeIntervalBean>() {
			public HardwareWalkTimeIntervalBean run(Controller controller) {
				HardwareWalkTimeIntervalBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
						.openWalk(controller.getTag(), petIds);
				return result;
			}

			@Override
			public void onPreRun(Controller controller) {
				super.onPreRun(controller);
				HardwarePreferencesStore.saveLastChoiceWalkPets(account, petIds);
			}

		});
	}

	public Controller closeWalk(final Account account, final List<Long> petIds, final Listener<Boolean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
			public Boolean run(Controller controller) {
				return account.getHttpStoreManager().getStore(HttpHardwareStore.class).closeWalk(controller.getTag(), petIds);
			}
		});
	}

	public Controller openRealTimeLocation(final Account account, final long petId,
			final Listener<HardwareWalkTimeIntervalBean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<HardwareWalkTimeIntervalBean>() {
			public HardwareWalkTimeIntervalBean run(Controller controller) {
				HardwareWalkTimeIntervalBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
						.openRealTimeLocation(controller.getTag(), petId);
				return result;
			}
		});
	}

	public Controller closeRealTimeLocation(final Account account, final long petId, final Listener<Boolean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
			public Boolean run(Controller controller) {
				return account.getHttpStoreManager().getStore(HttpHardwareStore.class)
						.closeRealTimeLocation(controller.getTag(), petId);
			}
		});
	}

	/**
	 * On success only the first pet in petIds is marked as having Bluetooth walking enabled, even
	 * when several pets were sent.
	 */
	public Controller openBluetooth(final Account account, final List<Long> petIds, final Listener<Boolean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
			public Boolean run(Controller controller) {
				return account.getHttpStoreManager().getStore(HttpHardwareStore.class).openBluetooth(controller.getTag(), petIds);
			}

			@Override
			public void onPostRun(Controller controller, Boolean result) {
				super.onPostRun(controller, result);
				if (result) {
					HardwarePreferencesStore.saveBlueWalkEnableByPetId(account, petIds.get(0), true);
				}
			}
		});
	}

	/**
	 * Mirrors openBluetooth: on success only the first pet's flag is set back to false.
	 */
	public Controller closeBluetooth(final Account account, final List<Long> petIds, final Listener<Boolean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
			public Boolean run(Controller controller) {
				return account.getHttpStoreManager().getStore(HttpHardwareStore.class)
						.closeBluetooth(controller.getTag(), petIds);
			}

			@Override
			public void onPostRun(Controller controller, Boolean result) {
				super.onPostRun(controller, result);
				if (result) {
					HardwarePreferencesStore.saveBlueWalkEnableByPetId(account, petIds.get(0), false);
				}
			}
		});
	}

	public Controller restart(final Account account, final long petId, final Listener<Boolean> listener) {
		return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
			public Boolean run(Controller controller) {
				return account.getHttpStoreManager().getStore(HttpHardwareStore.class).restart(controller.getTag(), petId);
			}
		});
	}

	/**
	 * isNeedCache drives both cache flags. Every paging and filter argument is part of the cache
	 * key, so each page, date and pet combination gets its own entry.
	 */
	public Controller getStepRanks(final Account account, boolean isNeedCache, int pageNum, int pageSize, long date,
			long petId, final Listener<StepRankListBean> listener) {
		return runDataController(new ControllerCacheParams(isNeedCache, isNeedCache, "StepRanks", pageNum, pageSize, date, petId), account, listener,
				new ControllerRunnable<StepRankListBean>() {
					public StepRankListBean run(Controller controller) {
						StepRankListBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class)
								.petStepRanks(controller.getTag(), pageNum, pageSize, date, petId);
						return result;
					};
				});
	}

	/**
	 * The cache key combines petId and date, so each pet and day is cached separately.
	 */
	public Controller getHealthManage(final Account account, final long petId, final long date, final Listener<HealthManageBean> listener) {
		return runDataController(new ControllerCacheParams(true, true, "HealthManage", petId, date), account, listener,
				new ControllerRunnable<HealthManageBean>() {
					public HealthManageBean run(Controller controller) {
						HealthManageBean result = account.getHttpStoreManager().getStore(HttpHardwareStore.class).petHealthManage(controller.getTag(), petId, date);
						if(result != null){
							// Stamps the bean with the requested date, so the cached copy records
							// which day it describes.
							result.updateTime = date;
						}
						return result;
					}

					@Override
					public void onPostRun(Controller controller, HealthManageBean result) {
						super.onPostRun(controller, result);
						// Saves the current food to the bowl preferences only when the response
						// includes one; otherwise the stored food is kept.
						if(result.currentFood != null){
							BowlPreferencesStore.savePetFood(account, petId, result.currentFood);
						}
					};
				});
	}

	private static class SingletonHolder {
		public static final HardwareController INSTANCE = new HardwareController();
	}
}
