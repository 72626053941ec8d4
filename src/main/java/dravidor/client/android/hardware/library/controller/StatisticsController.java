/*
 * Records analytics events, mirrors ordinary events to Umeng at once and batches them for upload
 * to the app's own statistics server. onStatisticsEvent sends a CommonStatistics straight to
 * MobclickAgent on the calling thread, then moves all further work onto the shared HTTP queue.
 * Login and crash events call login() and force a flush of the stored buffer; ordinary events are
 * appended to the buffer kept in SystemPreferencesStore and flushed only once it reaches
 * MAX_BUFFER_STATISTICS_COUNT. A flush drops event IDs listed in mDisabledStatistics, a list that
 * only a successful login() response fills, and clears the stored buffer only when the post
 * succeeds.
 */
package dravidor.client.android.hardware.library.controller;

import android.app.Activity;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.executor.AsyncQueueExecutorWithHttp;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.LoginStatisticsResultBean;
import dravidor.client.android.hardware.library.bean.StatisticsBean;
import dravidor.client.android.hardware.library.bean.StatisticsListBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.location.ClientLocationStore;
import dravidor.client.android.hardware.library.statistics.BaseStatistics;
import dravidor.client.android.hardware.library.statistics.CommonStatistics;
import dravidor.client.android.hardware.library.statistics.CrashStatistics;
import dravidor.client.android.hardware.library.statistics.LoginStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.library.store.remote.HttpStatisticsStore;

/**
 * Process-wide singleton; the disabled-ID list and HTTP store below are shared by every event
 * posted through getInstance().
 */
public class StatisticsController extends BaseControllers {
    
    /**
     * Threshold for ordinary events: with 4 events stored, a fifth makes size 5 >= 5 and triggers
     * an upload of all five.
     */
    public static final int MAX_BUFFER_STATISTICS_COUNT = 5;
    
    /**
     * Event IDs the server returned as disabled; each successful login replaces the whole list,
     * and it starts empty, so nothing is filtered before the first login in this process.
     */
    private List<Integer> mDisabledStatistics = new ArrayList<Integer>();
    
    /**
     * One HTTP store serves login, single-event and batch posts.
     */
    private HttpStatisticsStore mHttpStatisticsStore = new HttpStatisticsStore();
    
    /**
     * Holder idiom: the instance is built on the first getInstance() call, and JVM class
     * initialisation guarantees only one is created.
     */
    private static class SingletonHolder {
        public static final StatisticsController INSTANCE = new StatisticsController();
    }

    public static StatisticsController getInstance(){
        return SingletonHolder.INSTANCE;
    }
    private StatisticsController() {
    }
    
    /**
     * A null event is ignored; otherwise the call returns at once and the upload decision runs
     * later on the HTTP queue.
     */
    public void onStatisticsEvent(final BaseStatistics event){
        if(event != null){
        	// The Umeng call needs a foreground activity and is skipped without one, but the event
        	// is still buffered below.
        	if(event instanceof CommonStatistics){
        		Activity activity = ActivitiesHelper.getInstance().getTopActivity();
        		if(activity != null){
        			CommonStatistics commonStatistics = ((CommonStatistics) event);
        			// Empty or null keyValues sends the event ID alone; otherwise keyValues goes
        			// as the extra argument.
        			if(TextUtils.isEmpty(commonStatistics.keyValues)){
        				MobclickAgent.onEvent(activity, String.valueOf(commonStatistics.eventId));
        			}else{
        				MobclickAgent.onEvent(activity, String.valueOf(commonStatistics.eventId), commonStatistics.keyValues);
        			}
        		}
        	}
        	
            // Everything from here runs on the shared HTTP queue, and any exception is caught at
            // the end of run(), so a failure never reaches the caller.
            AsyncQueueExecutorWithHttp.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d("statistics", "收到事件");
                    StatisticsListBean statisticsListBean;
                    try {
                        // When true, the buffer is flushed whatever its size; only login and crash
                        // events set it.
                        boolean isAllUpload = false;
                        long ycid;
                        if(event instanceof LoginStatistics){
                            isAllUpload = true;
                            LogUtils.d("statistics", "启动事件");
                            ycid = BaseApplication.app.getStatisticsId();
                            // A stored ID of 0 means the device was never activated: login() sends
                            // ycid 0, and the ID it returns is saved for later events.
                            if(ycid == 0){
                                LogUtils.d("statistics", "没有YCID,调用激活接口");
                                LoginStatisticsResultBean loginStatisticsResultBean = login();
                                // A failed login ends the task early, so the buffer is not
                                // uploaded and the previous disabled list stays in force.
                                if(loginStatisticsResultBean == null){
                                    return;
                                }
                                ycid = loginStatisticsResultBean.ycid;
                                
                                // Clear-then-add replaces the list rather than merging old and new
                                // disabled IDs.
                                mDisabledStatistics.clear();
                                mDisabledStatistics.addAll(loginStatisticsResultBean.disabled);
                                
                                SystemPreferencesStore.getInstance().saveStatisticsId(BaseApplication.app, ycid);
                                LogUtils.d("statistics", "激活成功:" + ycid);
                            }else{
                                LogUtils.d("statistics", "有YCID,调用启动接口:" + ycid);
                                // With an ID already stored, login still runs to report the
                                // start-up and refresh the disabled list, but the ID is not saved
                                // again.
                                LoginStatisticsResultBean loginStatisticsResultBean = login();
                                if(loginStatisticsResultBean == null){
                                    return;
                                }
                                mDisabledStatistics.clear();
                                mDisabledStatistics.addAll(loginStatisticsResultBean.disabled);
                                LogUtils.d("statistics", "启动成功: " + ycid);
                            }
                            
                        }else if(event instanceof CrashStatistics){
                            // The crash is written to the buffer before any login, so if
                            // activation fails it stays stored and goes out with a later flush.
                            isAllUpload = true;
                            LogUtils.d("statistics", "错误事件");
                            CrashStatistics crashStatistics = (CrashStatistics) event;
                            StatisticsBean statistics = new StatisticsBean();
                            // The ID is read at this moment, before any activation below, so it is
                            // 0 when the device has not been activated yet.
                            statistics.ycid = BaseApplication.app.getStatisticsId();
                            statistics.uid = crashStatistics.uid;
                            // plat 1 and appVersion 121 are fixed values, the same ones login()
                            // sends.
                            statistics.plat = 1;
                            statistics.packetId = BaseApplication.app.getPackageChannel().channelCode;
                            statistics.appVersion = 121;
                            statistics.time = crashStatistics.time;
                            statistics.openUuid = BaseApplication.app.getInstallationId();
                            statistics.describ = crashStatistics.describ;
                            statistics.trace = crashStatistics.trace;
                            statistics.title = crashStatistics.title;

                            // Read-modify-write of the stored buffer: a missing list or a null
                            // datas becomes an empty list before the crash is appended.
                            statisticsListBean = SystemPreferencesStore.getInstance().getStatistics(BaseApplication.app);
                            if(statisticsListBean == null){
                                statisticsListBean = new StatisticsListBean();
                            }
                            if(statisticsListBean.datas == null){
                                statisticsListBean.datas = new ArrayList<StatisticsBean>(1);
                            }
                            LogUtils.d("statistics", "保存错误事件到文件");
                            statisticsListBean.datas.add(statistics);
                            SystemPreferencesStore.getInstance().saveStatistics(BaseApplication.app, statisticsListBean);

                            // Unlike the login path, a device that already has an ID skips login
                            // here, so the disabled list is not refreshed by a crash.
                            ycid = BaseApplication.app.getStatisticsId();
                            if(ycid == 0){
                                LogUtils.d("statistics", "没有YCID,调用激活接口:" + ycid);
                                LoginStatisticsResultBean loginStatisticsResultBean = login();
                                if(loginStatisticsResultBean == null){
                                    return;
                                }
                                ycid = loginStatisticsResultBean.ycid;
                                
                                mDisabledStatistics.clear();
                                mDisabledStatistics.addAll(loginStatisticsResultBean.disabled);
                                
                                SystemPreferencesStore.getInstance().saveStatisticsId(BaseApplication.app, ycid);
                            }
                        }else if(event instanceof CommonStatistics){
                            // An ordinary event is added to the buffer, which is sent once it
                            // holds MAX_BUFFER_STATISTICS_COUNT events.
                            CommonStatistics commonStatistics = (CommonStatistics) event;
                            // Built like the crash record, but it carries eventId and keyValues
                            // instead of the crash title, description and trace.
                            StatisticsBean statistics = new StatisticsBean();
                            statistics.ycid = BaseApplication.app.getStatisticsId();
                            statistics.uid = commonStatistics.uid;
                            statistics.plat = 1;
                            statistics.packetId = BaseApplication.app.getPackageChannel().channelCode;
                            statistics.appVersion = 121;
                            statistics.time = commonStatistics.time;
                            statistics.openUuid = BaseApplication.app.getInstallationId();
                            statistics.eventId = commonStatistics.eventId;
                            statistics.keyValues = commonStatistics.keyValues;
                            statisticsListBean = SystemPreferencesStore.getInstance().getStatistics(BaseApplication.app);
                            if(statisticsListBean == null){
                                statisticsListBean = new StatisticsListBean();
                            }
                            if(statisticsListBean.datas == null){
                                statisticsListBean.datas = new ArrayList<StatisticsBean>(1);
                            }
                            statisticsListBean.datas.add(statistics);
                            SystemPreferencesStore.getInstance().saveStatistics(BaseApplication.app, statisticsListBean);
                        }
                        // The buffer is re-read after whichever branch ran, so the flush sees
                        // everything stored, including events left over from earlier failed
                        // uploads.
                        statisticsListBean = SystemPreferencesStore.getInstance().getStatistics(BaseApplication.app);
                        // Example: an ordinary event arriving with 2 already stored gives size 3 <
                        // 5 and no upload; a crash event arriving with 0 stored gives size 1 and
                        // uploads because isAllUpload is set.
                        if(statisticsListBean != null
                                && statisticsListBean.datas != null
                                && (isAllUpload || statisticsListBean.datas.size() >= MAX_BUFFER_STATISTICS_COUNT)){
                            LogUtils.d("statistics", "上传缓存文件中的所有事件");
                            // A single stored event goes through postSingle; if its ID is disabled
                            // nothing is posted and the buffer is left as it is.
                            if(statisticsListBean.datas.size() == 1){
                                StatisticsBean statistics = statisticsListBean.datas.get(0);
                                if(!mDisabledStatistics.contains(statistics.eventId)){
                                    LogUtils.d("statistics", "经过过滤后,只有一个事件上传");
                                    if(mHttpStatisticsStore.postSingle(statistics)){
                                        LogUtils.d("statistics", "事件上传完成");
                                        SystemPreferencesStore.getInstance().clearStatistics(BaseApplication.app);
                                    }else{
                                        LogUtils.d("statistics", "事件上传失败");
                                    }
                                }else{
                                    LogUtils.d("statistics", "经过过滤后,缓存文件中没有事件");
                                }
                            }else{
                                // Example: 5 stored events, 2 of them with disabled IDs, post 3
                                // through postMultil; on success the whole stored buffer is
                                // cleared, the 2 filtered ones included.
                                List<StatisticsBean> statisticsBeans = new ArrayList<StatisticsBean>(10);
                                for(StatisticsBean statistics:statisticsListBean.datas){
                                    if(!mDisabledStatistics.contains(statistics.eventId)){
                                        statisticsBeans.add(statistics);
                                    }
                                }
                                if(!statisticsBeans.isEmpty()){
                                    StatisticsListBean statisticses = new StatisticsListBean();
                                    statisticses.datas = statisticsBeans;
                                    LogUtils.d("statistics", "经过过滤后,有" + statisticsBeans.size() + "个事件上传");
                                    if(mHttpStatisticsStore.postMultil(statisticses)){
                                        LogUtils.d("statistics", "事件上传完成");
                                        SystemPreferencesStore.getInstance().clearStatistics(BaseApplication.app);
                                    }else{
                                        LogUtils.d("statistics", "事件上传失败");
                                    }
                                }else{
                                    LogUtils.d("statistics", "经过过滤后,缓存文件中没有事件");
                                }
                            }
                        }else{
                            LogUtils.d("statistics", "缓存文件中没有事件");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    
    /**
     * Sends the stored ID (0 when not activated) with device, network, channel and account
     * details; returns null on a null response, a status other than 200, or any exception, so
     * callers only get a bean that reports success.
     */
    private LoginStatisticsResultBean login(){
        try {
            long ycId = BaseApplication.app.getStatisticsId();
            String mac = DeviceUtils.getMac(BaseApplication.app);
            int plat = 1;
            String osVersion = AndroidUtils.getPlatformVersion();
            String language = DeviceUtils.getLanguage(BaseApplication.app);
            String deviceName = DeviceUtils.getDeviceModel();
            String dpi = ScreenUtils.getScreenSize(BaseApplication.app);
            String net = String.valueOf(NetworkUtils.getNetworkType(BaseApplication.app));
            int packetId = BaseApplication.app.getPackageChannel().channelCode;
            int appVersion = 121;
            String openUuid = BaseApplication.app.getInstallationId();
            String imsi = DeviceUtils.getIMSI(BaseApplication.app);
            String carrier = NetworkUtils.getSimOperatorInfo(BaseApplication.app);
            // Any exception while reading the account is caught below and makes login return null.
            long uid = AccountManager.getInstance().getLoginAccount().getUid();
            long cityId = 0;
            ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
            // cityId stays 0 when no location has been recorded.
            if(clientLocation != null){
                cityId = ClientLocationStore.getInstance().getLastClientLocation().cityId;
            }
            LoginStatisticsResultBean bean = mHttpStatisticsStore.login(ycId, mac, plat, osVersion, language, deviceName, dpi, net, packetId, appVersion, openUuid, imsi, carrier, uid, cityId);
            if(bean == null || bean.status != 200){
                return null;
            }else{
                return bean;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
