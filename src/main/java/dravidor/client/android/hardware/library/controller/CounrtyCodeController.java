/*
 * Loads the country dialing-code list from the bundled countryCode.json asset, parses it with Gson
 * and keeps it in the process-wide HttpMemoryCacheManager under one fixed key. Both public methods
 * read that cache first, load synchronously on a miss, and deliver on the IO command queue.
 * getCounrtyCodeInfoByLanguage takes an ISO country from the SIM or the locale and turns it into a
 * dialing code through R.array.CountryCodes. It then returns the matching list entry, or a default
 * built from the china_code and china strings.
 */
package dravidor.client.android.hardware.library.controller;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.reflect.TypeToken;

import de.greenrobot.common.io.IoUtils;

import callara.client.android.cache.http.memory.HttpMemoryCacheManager;
import callara.client.android.exception.ClientException;
import callara.client.android.support.GsonUtils;
import callara.client.android.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.CounrtyCodeInfoBean;
import dravidor.client.android.hardware.library.bean.CounrtyCodeListResultBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class CounrtyCodeController extends BaseControllers {

    private CounrtyCodeController() {
    }

    public static CounrtyCodeController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private List<CounrtyCodeInfoBean> getCounrtyListFromMemory() {
        // This is an unchecked cast. It holds only if this key is written solely by
        // saveCounrtyListToMemory.
        return (List<CounrtyCodeInfoBean>) HttpMemoryCacheManager.getInstance().get("BusinessControllers.CounrtyCodeInfos");
    }

    private void saveCounrtyListToMemory(List<CounrtyCodeInfoBean> data) {
        HttpMemoryCacheManager.getInstance().save("BusinessControllers.CounrtyCodeInfos", data);
    }

    private void clearCounrtyListToMemory() {
        HttpMemoryCacheManager.getInstance().remove("BusinessControllers.CounrtyCodeInfos");
    }

    /**
     * getCounrtyListSync returns an empty list when the load fails, not null. The error branch is
     * therefore reached only when parsing itself yields null.
     */
    public Controller getCounrtyList(final Account account, Listener<CounrtyCodeListResultBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                List<CounrtyCodeInfoBean> CounrtyBeans = getCounrtyListFromMemory();
                if (CounrtyBeans == null) {
                    CounrtyBeans = getCounrtyListSync();
                }
                if (CounrtyBeans != null) {
                    CounrtyCodeListResultBean CounrtyCodeListResultBean = new CounrtyCodeListResultBean();
                    CounrtyCodeListResultBean.CounrtyCodeBeans = CounrtyBeans;
                    callNext(controller, CounrtyCodeListResultBean);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.load_counrty_fail)));
                }
            }
        });
        return controller;
    }

    /**
     * 获取国家列表
     */
    private List<CounrtyCodeInfoBean> getCounrtyListSync() {
        List<CounrtyCodeInfoBean> counrtyCodeInfoBeans;
        try {
            // Checks memory again so the asset is read and parsed only on a cache miss.
            counrtyCodeInfoBeans = getCounrtyListFromMemory();
            if (counrtyCodeInfoBeans == null) {
                String json = new String(IoUtils.readAllBytesAndClose(BaseApplication.app.getAssets().open("countryCode.json")));
                Type type = new TypeToken<LinkedList<CounrtyCodeInfoBean>>() {
                }.getType();
                counrtyCodeInfoBeans = (List<CounrtyCodeInfoBean>) GsonUtils.getInstance().parse(type, json.trim());
                // Only a parsed list is cached. The empty fallback list is not stored, so the next
                // call tries the asset again.
                saveCounrtyListToMemory(counrtyCodeInfoBeans);
            }
        } catch (Exception e) {
            e.printStackTrace();
            counrtyCodeInfoBeans = new ArrayList<>();
        }
        return counrtyCodeInfoBeans;
    }

    /**
     * 根据系统语言获取当前国家code
     *
     * @param context
     * @param account
     * @param listener
     * @return
     */
    public Controller getCounrtyCodeInfoByLanguage(final Context context, final Account account, final Listener<CounrtyCodeInfoBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                List<CounrtyCodeInfoBean> CounrtyList = getCounrtyListFromMemory();
                if (CounrtyList == null) {
                    CounrtyList = getCounrtyListSync();
                }
                // The default returned when no country ID is found or no entry matches.
                CounrtyCodeInfoBean mCounrtyCodeBean = new CounrtyCodeInfoBean();
                mCounrtyCodeBean.countryCode = PetStringUtil.getString(R.string.china_code);
                mCounrtyCodeBean.countryName = PetStringUtil.getString(R.string.china);
                String countryId = getCountryZipCode(context);
                if (CounrtyList != null && !CounrtyList.isEmpty() && !StringUtils.isEmpty(countryId)) {
                    for (CounrtyCodeInfoBean counrtyBean : CounrtyList) {
                        //匹配Id
                        if (counrtyBean.countryCode.equals("+" + countryId)) {
                            mCounrtyCodeBean = counrtyBean;
                            break;
                        }
                    }
                }
                callNext(controller, mCounrtyCodeBean);
                callComplete(controller);
            }
        });
        return controller;
    }

    /**
     * 获取手机当前国家
     *
     * @param context
     * @return 国家CODE
     */
    private String getCountryZipCode(Context context) {
        // Stays empty when no array item matches, and the caller then keeps the default.
        String CountryZipCode = "";
        //获取手机所在国家
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String CountryID;
        //获取手机区域信息，返回值为：CN，US，GB等
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            CountryID = tm.getSimCountryIso().toUpperCase();
        } else {
            CountryID = Locale.getDefault().getCountry().toUpperCase();
        }
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < rl.length; i++) {
            // Each item has the form "code,ISO". For example, "44,GB" yields 44 when CountryID is
            // GB.
            String[] g = rl[i].split(",");
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }
        return CountryZipCode;
    }

    private static class SingletonHolder {
        public static final CounrtyCodeController INSTANCE = new CounrtyCodeController();
    }

}
