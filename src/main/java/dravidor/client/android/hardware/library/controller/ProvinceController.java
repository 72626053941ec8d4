/*
 * Looks up provinces and cities for the region picked by the country setting (CN by default, AU or
 * US). It reads a bundled JSON asset that lists provinces, each with nested cities, and can keep
 * that list in the shared HTTP memory cache under a key per country. Each asynchronous method
 * creates a Controller, signals start, runs its synchronous lookup on the IO command queue, and
 * then reports either next plus complete or an error carrying a ClientException. The synchronous
 * lookups read the cached list first and parse the asset when it is absent, but only
 * getAllProvinces stores a parsed list back into the cache. Name lookups return at once on an
 * exact match and otherwise keep the last substring match.
 */
package dravidor.client.android.hardware.library.controller;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import de.greenrobot.common.io.IoUtils;

import callara.client.android.cache.http.memory.HttpMemoryCacheManager;
import callara.client.android.exception.ClientException;
import callara.client.android.support.GsonUtils;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.CityBean;
import dravidor.client.android.hardware.library.bean.ProvinceBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.LanguageUtil;

/**
 * Process-wide singleton, reached through getInstance, with a private constructor. Apart from the
 * memory cache it keeps no state, so every lookup reflects the country setting at the moment it
 * runs.
 */
public class ProvinceController extends BaseControllers {
    private ProvinceController() {}

    public static ProvinceController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Builds the cache key by appending CN, AU or US to a fixed prefix, for example
     * "BusinessControllers.AllProvincesAU". AU is tested before US, so AU wins if both checks are
     * true. The unchecked cast assumes the entry was stored by saveAllProvinceListToMemory.
     * Returns null when nothing is stored for the current country.
     */
    private LinkedList<ProvinceBean> getAllProvinceListFromMemory() {
        String keyCon = "CN";
        if (LanguageUtil.isAUWithCountry()) {
            keyCon = "AU";
        } else if (LanguageUtil.isUSWithCountry()) {
            keyCon = "US";
        }
        return (LinkedList<ProvinceBean>) HttpMemoryCacheManager.getInstance().get("BusinessControllers.AllProvinces" + keyCon);
    }

    /**
     * The key suffix must be derived exactly as in getAllProvinceListFromMemory, or later reads
     * will miss this entry and reparse the asset.
     */
    private void saveAllProvinceListToMemory(LinkedList<ProvinceBean> data) {
        String keyCon = "CN";
        if (LanguageUtil.isAUWithCountry()) {
            keyCon = "AU";
        } else if (LanguageUtil.isUSWithCountry()) {
            keyCon = "US";
        }
        HttpMemoryCacheManager.getInstance().save("BusinessControllers.AllProvinces" + keyCon, data);
    }

    private void clearAllProvinceListToMemory() {
        HttpMemoryCacheManager.getInstance().remove("BusinessControllers.AllProvinces");
    }

    /**
     * On a cache hit, next and complete run on the calling thread before the controller is
     * returned. On a miss, the asset is parsed on the IO queue and the result is cached before
     * delivery. A read failure yields an empty list rather than null, so that empty list is cached
     * and delivered as a success. The error branch is taken only when the parser itself returns
     * null.
     */
    public Controller getAllProvinces(final Account account, final Listener<LinkedList<ProvinceBean>> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        LinkedList<ProvinceBean> provinceBeans = getAllProvinceListFromMemory();
        if (provinceBeans != null) {
            callNext(controller, provinceBeans);
            callComplete(controller);
        } else {
            runToAsyncCommandQueueWithIO(new Runnable() {
                @Override
                public void run() {
                    LinkedList<ProvinceBean> provinceBeans = getAllProvincesSync();
                    if (provinceBeans != null) {
                        saveAllProvinceListToMemory(provinceBeans);
                        callNext(controller, provinceBeans);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException("fail"));
                    }
                }
            });
        }
        return controller;
    }

    /**
     * Chooses the asset by the same CN/AU/US rule as the cache key, reads the whole stream into a
     * String using the platform default charset, trims it, and parses it with Gson as a LinkedList
     * of ProvinceBean. Any exception, such as a missing asset or malformed JSON, is printed and
     * turns into an empty list. Callers therefore never see an exception from this method.
     */
    private LinkedList<ProvinceBean> getAllProvincesSync() {
        InputStream isTmp = null;
        try {
            String file = "provinces.json";
            if (LanguageUtil.isAUWithCountry()) {
                file = "provinces_au.json";
            } else if (LanguageUtil.isUSWithCountry()) {
                file = "provinces_us.json";
            }
            // Uses the application-wide context held in BaseApplication.app, so this cannot run
            // before that field is set.
            isTmp = BaseApplication.app.getResources().getAssets().open(file);
            LinkedList<ProvinceBean> provinceBeans = GsonUtils.getInstance().parse(new TypeToken<LinkedList<ProvinceBean>>(){}.getType(), new String(IoUtils.readAllBytesAndClose(isTmp)).trim());
            return provinceBeans;
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<ProvinceBean>();
        } finally {
            IoUtils.safeClose(isTmp);
        }
    }

    /**
     * The lookup always runs on the IO queue, even when the list is already cached. A null result,
     * caused by an empty name or no match, is reported as an error.
     */
    public Controller getProvinceByName(final Account account, final String provinceName, final Listener<ProvinceBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                ProvinceBean provinceBean = getProvinceByNameSync(provinceName);
                if (provinceBean != null) {
                    callNext(controller, provinceBean);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /**
     * A negative id or an id with no match is reported through callError.
     */
    public Controller getProvinceById(final Account account, final int provinceId, final Listener<ProvinceBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                ProvinceBean provinceBean = getProvinceByIdSync(provinceId);
                if (provinceBean != null) {
                    callNext(controller, provinceBean);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /**
     * Zero is a valid id, and only negative ids are rejected. The search is linear, and the first
     * province whose provinceID equals the argument wins.
     */
    private ProvinceBean getProvinceByIdSync(int provinceId) {
        if (provinceId < 0) {//无效的搜索条件
            return null;
        }
        LinkedList<ProvinceBean> provinces = getAllProvinceListFromMemory();
        if (provinces == null) {
            provinces = getAllProvincesSync();
        }
        if (provinces != null) {
            for (ProvinceBean province: provinces) {
                if (provinceId == (province.provinceID)) {
                    return province;
                }
            }
        }
        return null;
    }

    /**
     * Three tiers, checked per province in list order. An exact match on the localized name or the
     * pinyin returns at once. Failing that, containment in either direction against the localized
     * name or the pinyin makes the province a candidate. Failing that, the input containing the
     * raw provinceName field also makes it a candidate. A later candidate overwrites an earlier
     * one. Example: for input "ABC" and provinces named "AB" then "ABCD", both qualify, so "ABCD"
     * is returned. An exact match later in the list still beats any earlier candidate.
     */
    public ProvinceBean getProvinceByNameSync(String provinceName) {
        if (TextUtils.isEmpty(provinceName)) {//无效的搜索条件
            return null;
        }
        ProvinceBean findedProvince = null;
        LinkedList<ProvinceBean> provinces = getAllProvinceListFromMemory();
        if (provinces == null) {
            provinces = getAllProvincesSync();
        }
        if (provinces != null) {
            for (ProvinceBean province : provinces) {
                // The localized name depends on the currently logged-in account and is fetched
                // again on every iteration.
                String name = province.getNameByLanguage(AccountManager.getInstance().getLoginAccount());
                if (provinceName.equals(name) || provinceName.equals(province.getPinyin())) {
                    return province;
                } else if (provinceName.contains(name) || name.contains(provinceName)
                        || provinceName.contains(province.getPinyin()) || province.getPinyin().contains(provinceName)) {
                    findedProvince = province;
                } else if (provinceName.contains(province.provinceName)) {
                    findedProvince = province;
                }
            }
        }
        return findedProvince;
    }

    /**
     * Uses the same matching tiers as getProvinceByNameSync but returns the index in the province
     * list. Zero is returned for an empty name, for no match, and for a match at index 0, so
     * callers cannot tell these cases apart.
     */
    public int getProvincePositionByNameSync(String provinceName) {
        if (TextUtils.isEmpty(provinceName)) {//无效的搜索条件
            return 0;
        }
        int position = 0;
        LinkedList<ProvinceBean> provinces = getAllProvinceListFromMemory();
        if (provinces == null) {
            provinces = getAllProvincesSync();
        }
        if (provinces != null) {
            int index = 0;
            for (ProvinceBean province : provinces) {
                String name = province.getNameByLanguage(AccountManager.getInstance().getLoginAccount());
                if (provinceName.equals(name) || provinceName.equals(province.getPinyin())) {
                    return index;
                } else if (provinceName.contains(name) || name.contains(provinceName)
                        || provinceName.contains(province.getPinyin()) || province.getPinyin().contains(provinceName)) {
                    position = index;
                } else if (provinceName.contains(province.provinceName)) {
                    position = index;
                }
                // The index advances for every province, whether or not it matched, so it stays
                // aligned with list positions.
                index++;
            }
        }
        return position;
    }

    /**
     * Searches the cities of every province, and a null result is reported as an error.
     */
    public Controller getCityByName(final Account account, final String cityName, final Listener<CityBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                CityBean cityBean = getCityByNameSync(cityName);
                if (cityBean != null) {
                    callNext(controller, cityBean);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    public Controller getCityById(final Account account, final int cityId, final Listener<CityBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                CityBean cityBean = getCityByIdSync(cityId);
                if (cityBean != null) {
                    callNext(controller, cityBean);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /**
     * Provinces are scanned in list order and their city lists in order. The first city with an
     * equal cityID is returned. Provinces whose citys field is null are skipped.
     */
    public CityBean getCityByIdSync(int cityId) {
        if (cityId < 0) {//无效的搜索条件
            return null;
        }
        LinkedList<ProvinceBean> provinces = getAllProvinceListFromMemory();
        if (provinces == null) {
            provinces = getAllProvincesSync();
        }
        if (provinces != null) {
            for (ProvinceBean province : provinces) {
                List<CityBean> cities = province.citys;
                if (cities != null) {
                    for (CityBean city : cities) {
                        if (cityId == (city.cityID)) {
                            return city;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the same three tiers as the province name lookup, applied to every city of every
     * province. Because candidates overwrite each other, a substring match in a later province
     * replaces one found in an earlier province. Only an exact match stops the scan early.
     */
    public CityBean getCityByNameSync(String cityName) {
        if (TextUtils.isEmpty(cityName)) {//无效的搜索条件
            return null;
        }
        CityBean findedCity = null;
        LinkedList<ProvinceBean> provinces = getAllProvinceListFromMemory();
        if (provinces == null) {
            provinces = getAllProvincesSync();
        }
        if (provinces != null) {
            for (ProvinceBean province : provinces) {
                List<CityBean> cities = province.citys;
                if (cities != null) {
                    for (CityBean city : cities) {
                        String name = city.getNameByLanguage(AccountManager.getInstance().getLoginAccount());
                        if (cityName.equals(name) || cityName.equals(city.getPinyin())) {
                            return city;
                        } else if (cityName.contains(name) || name.contains(cityName)
                                || cityName.contains(city.getPinyin()) || city.getPinyin().contains(cityName)) {
                            findedCity = city;
                        } else if (cityName.contains(city.name)) {
                            findedCity = city;
                        }
                    }
                }
            }
        }
        return findedCity;
    }

    /**
     * The index restarts at zero for each province, so the result is the position within the
     * matching city's own province list, not a global position. Example: if province A has three
     * cities and the exact match is the second city of province B, the result is 1. As with
     * provinces, 0 also means an empty name or no match.
     */
    public int getCityPositionByNameSync(String cityName) {
        if (TextUtils.isEmpty(cityName)) {//无效的搜索条件
            return 0;
        }
        int position = 0;
        LinkedList<ProvinceBean> provinces = getAllProvinceListFromMemory();
        if (provinces == null) {
            provinces = getAllProvincesSync();
        }
        if (provinces != null) {
            for (ProvinceBean province : provinces) {
                List<CityBean> cities = province.citys;
                if (cities != null) {
                    int index = 0;
                    for (CityBean city : cities) {
                        String name = city.getNameByLanguage(AccountManager.getInstance().getLoginAccount());
                        if (cityName.equals(name) || cityName.equals(city.getPinyin())) {
                            return index;
                        } else if (cityName.contains(name) || name.contains(cityName)
                                || cityName.contains(city.getPinyin()) || city.getPinyin().contains(cityName)) {
                            position = index;
                        } else if (cityName.contains(city.name)) {
                            position = index;
                        }
                        index++;
                    }
                }
            }
        }
        return position;
    }

    /**
     * Resolves the province that contains a city whose name matches. A null result is reported as
     * an error.
     */
    public Controller getProvinceByCityName(final Account account, final String cityName, final Listener<ProvinceBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                ProvinceBean provinceBean = getProvinceByCityNameSync(cityName);
                if (provinceBean != null) {
                    callNext(controller, provinceBean);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /**
     * Resolves the province that owns the given city id. Negative or unknown ids are reported as
     * errors.
     */
    public Controller getProvinceByCityId(final Account account, final int cityId, final Listener<ProvinceBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                ProvinceBean provinceBean = getProvinceByCityIdSync(cityId);
                if (provinceBean != null) {
                    callNext(controller, provinceBean);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /**
     * Scans in the same order as getCityByIdSync but returns the enclosing province. If two
     * provinces list the same cityID, the first one in the list wins.
     */
    public ProvinceBean getProvinceByCityIdSync(int cityId) {
        if (cityId < 0) {//无效的搜索条件
            return null;
        }
        LinkedList<ProvinceBean> provinces = getAllProvinceListFromMemory();
        if (provinces == null) {
            provinces = getAllProvincesSync();
        }
        if (provinces != null) {
            for (ProvinceBean province : provinces) {
                List<CityBean> cities = province.citys;
                if (cities != null) {
                    for (CityBean city : cities) {
                        if (city.cityID == cityId) {
                            return province;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches cities the same way as getCityByNameSync, but has no third tier on the raw city.name
     * field. It returns the province of the exact match, or else the province of the last
     * substring candidate across all provinces.
     */
    public ProvinceBean getProvinceByCityNameSync(String cityName) {
        if (TextUtils.isEmpty(cityName)) {//无效的搜索条件
            return null;
        }
        ProvinceBean findedProvince = null;
        LinkedList<ProvinceBean> provinces = getAllProvinceListFromMemory();
        if (provinces == null) {
            provinces = getAllProvincesSync();
        }
        if (provinces != null) {
            for (ProvinceBean province : provinces) {
                List<CityBean> cities = province.citys;
                if (cities != null) {
                    for (CityBean city : cities) {
                        String name = city.getNameByLanguage(AccountManager.getInstance().getLoginAccount());
                        if (cityName.equals(name) || cityName.equals(city.getPinyin())) {
                            return province;
                        } else if (cityName.contains(name) || name.contains(cityName)
                                || cityName.contains(city.getPinyin()) || city.getPinyin().contains(cityName)) {
                            findedProvince = province;
                        }
                    }
                }
            }
        }
        return findedProvince;
    }

    /**
     * JVM class initialization creates INSTANCE once, when getInstance first touches this holder
     * class.
     */
    private static class SingletonHolder {
        public static final ProvinceController INSTANCE = new ProvinceController();
    }
}
