/*
 * Builds REST service proxies for three named back-end hosts and caches some of them. All proxies
 * share one OkHttp client with fixed timeouts, a User-Agent interceptor and an error handler that
 * turns every failure into one default exception. getProtocol resolves a Host to its base URL
 * through mHttpHostMap, builds an adapter with the protobuf converter and stores the proxy in a
 * per-host list so that later calls for the same interface reuse it. The JSON variants build a
 * fresh, uncached proxy on every call. Both maps are static and belong to the single instance, and
 * the constructor fills the host map before any lookup.
 */
package dravidor.client.android.hardware.library.http;

import android.text.TextUtils;

import callara.client.android.retrofit.ErrorHandler;
import callara.client.android.retrofit.RequestInterceptor;
import callara.client.android.retrofit.RestAdapter;
import callara.client.android.retrofit.RetrofitError;
import callara.client.android.retrofit.client.Ok3Client;
import callara.client.android.retrofit.converter.GsonConverter;
import callara.client.android.support.GsonUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.exception.HttpExceptionFilter;
import dravidor.client.android.hardware.library.exception.NoneHostAddressException;
import dravidor.client.android.hardware.library.http.gpb.FYPB;

public class HttpProtocolFactory {

    public static final String HOST_STATISTICS_TEST_SERVER = "http://www.petsvc-test.example:8087";

    public static final String HOST_STATISTICS_RELEASE_SERVER = "http://stats.petsvc.example";

    public static final String HOST_LOGIN_TEST_SERVER = "http://device.petsvc-test.example";

    public static final String HOST_LOGIN_RELEASE_SERVER = "https://device.petsvc.example";

    /**
     * Holds the proxies built for each host. A lookup returns the first entry that implements the
     * requested interface. A cached proxy keeps the endpoint it was built with, so a changed host
     * URL takes effect only after clearHttpProtocolCache empties this map.
     */
    private static final Map<Host, List<Object>> mHttpProtocolCacheMap = new ConcurrentHashMap<>();

    /**
     * Maps each Host to its base URL. Only the host field of each holder is read here.
     */
    private static final Map<Host, HostHolder> mHttpHostMap = new ConcurrentHashMap<>();

    /**
     * Replaces every RetrofitError with the default exception from HttpExceptionFilter, so callers
     * never see the original cause or status.
     */
    private ErrorHandler mErrorHandler = new ErrorHandler() {
        @Override
        public Throwable handleError(RetrofitError cause) {
            return HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    };

    private RequestInterceptor mRequestInterceptor = new RequestInterceptor() {

        @Override
        public void intercept(RequestInterceptor.RequestFacade request) {
            // Produces a value such as "Client-Android-1.2.1-<model>-<name>". The version text is
            // fixed here and is separate from the numeric appVer set in getClientInfo.
            String userAgent = "Client-Android-1.2.1-" + DeviceUtils.getDeviceModel()
                    + "-" + DeviceUtils.getDeviceName();
            request.addHeader("User-Agent", userAgent);
        }
    };

    private final ProtoConverter mProtoConverter;

    private final OkHttpClient mOkHttpClient;

    private final Ok3Client mOkClient;

    private final GsonConverter mGsonConverter;

    public enum Host {
        Statistics, Login, Biz
    }

    public static HttpProtocolFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM guarantees that
     * this happens only once even across threads.
     */
    private static class SingletonHolder {
        public static final HttpProtocolFactory INSTANCE = new HttpProtocolFactory();
    }

    private static class HostHolder {

        public HostHolder(String host) {
            this.host = host;
        }

        public HostHolder(String host, String ipHost) {
            this.host = host;
            this.ipHost = ipHost;
        }

        public String host;

        public String ipHost;
    }

    private HttpProtocolFactory() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder();
        // Connections time out after 6 seconds, and reads and writes after 10 seconds.
        okHttpClientBuilder.connectTimeout(6000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .writeTimeout(10000L, TimeUnit.MILLISECONDS);
        mOkHttpClient = okHttpClientBuilder.build();
        mOkClient = new Ok3Client(mOkHttpClient);
        mGsonConverter = new GsonConverter(GsonUtils.getInstance().getGson());
        mProtoConverter = new ProtoConverter();
        // Fills mHttpHostMap so that the first getProtocol call finds an entry for every Host
        // value.
        refreshHostCache();
    }

    /**
     * Overwrites all three entries. Biz reads BaseApplication.HOST_BIZ at call time, so calling
     * this again after that value changes updates the URL used by new proxies.
     */
    public void refreshHostCache() {
        mHttpHostMap.put(Host.Statistics, new HostHolder(HOST_STATISTICS_RELEASE_SERVER));
        mHttpHostMap.put(Host.Login, new HostHolder(HOST_LOGIN_RELEASE_SERVER));
        mHttpHostMap.put(Host.Biz, new HostHolder(BaseApplication.HOST_BIZ));
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public void clearHttpProtocolCache() {
        mHttpProtocolCacheMap.clear();
    }

    public <T> T getProtocol(Host host, Class<T> clazz) {
        if (mHttpProtocolCacheMap.containsKey(host)) {
            List<Object> httpProtocolCaches = mHttpProtocolCacheMap.get(host);
            for (Object obj : httpProtocolCaches) {
                if (clazz.isInstance(obj)) {
                    return (T) obj;
                }
            }
        } else {
            // Creates the empty list the first time a host is requested, so the add after the
            // proxy is built always has a list to append to.
            mHttpProtocolCacheMap.put(host, new CopyOnWriteArrayList<Object>());
        }
        HostHolder hostHolder;
        T obj = null;
        // Falls back to the Biz entry when the requested host has no entry.
        if (mHttpHostMap.containsKey(host)) {
            hostHolder = mHttpHostMap.get(host);
        } else {
            hostHolder = mHttpHostMap.get(Host.Biz);
        }
        // Throws on a null or empty base URL before any adapter is built, so nothing is cached for
        // that host.
        if (TextUtils.isEmpty(hostHolder.host)) {
            throw new NoneHostAddressException("no host address");
        }
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(hostHolder.host).setClient(mOkClient)
                .setExecutors(AsyncExecutor.getInstance(), MainThreadExecutor.getInstance()).setErrorHandler(mErrorHandler)
                .setConverter(mProtoConverter).setRequestInterceptor(mRequestInterceptor).setLogLevel(RestAdapter.LogLevel.NONE).build();
        obj = restAdapter.create(clazz);
        mHttpProtocolCacheMap.get(host).add(obj);
        return obj;
    }

    /**
     * Follows the same host resolution as getProtocol but uses the Gson converter and returns a
     * new proxy on every call without caching it.
     */
    public <T> T newJsonConverterProtocol(Host host, Class<T> clazz) {
        HostHolder hostHolder;
        T obj = null;
        if (mHttpHostMap.containsKey(host)) {
            hostHolder = mHttpHostMap.get(host);
        } else {
            hostHolder = mHttpHostMap.get(Host.Biz);
        }
        if (TextUtils.isEmpty(hostHolder.host)) {
            throw new NoneHostAddressException("no host address");
        }
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(hostHolder.host).setClient(mOkClient)
                .setExecutors(AsyncExecutor.getInstance(), MainThreadExecutor.getInstance()).setErrorHandler(mErrorHandler)
                .setConverter(mGsonConverter).setRequestInterceptor(mRequestInterceptor).setLogLevel(RestAdapter.LogLevel.NONE).build();
        obj = restAdapter.create(clazz);
        return obj;
    }

    /**
     * Uses the given URL directly as the endpoint, with no empty check and no caching.
     */
    public <T> T newJsonConverterProtocol(String host, Class<T> clazz) {
        T obj = null;
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(host).setClient(mOkClient)
                .setExecutors(AsyncExecutor.getInstance(), MainThreadExecutor.getInstance()).setErrorHandler(mErrorHandler)
                .setConverter(mGsonConverter).setRequestInterceptor(mRequestInterceptor).setLogLevel(RestAdapter.LogLevel.NONE).build();
        obj = restAdapter.create(clazz);
        return obj;
    }

    /**
     * Passes the tag to Ok3Client, which cancels the requests carrying that tag.
     */
    public void cancelRequest(String tag) {
        mOkClient.cancel(tag);
    }

    public enum Converter {
        ProtoBuf, Json
    }

    public enum FYPBType {
        Common, Login, Register, GetSms, CheckSms
    }

    public FYPB.CLIENT_INFO getClientInfo(String language, String sessionId) {
        // Uses sequence number 0.
        return getClientInfo(language, 0, sessionId);
    }

    public FYPB.CLIENT_INFO getClientInfo(String language, int seq, String sessionId) {
        FYPB.CLIENT_INFO.Builder builder = FYPB.CLIENT_INFO.newBuilder();
        // A null or empty session id is replaced by the current time in milliseconds as a string,
        // for example "1700000000000".
        builder.setSessionId(TextUtils.isEmpty(sessionId) ? String.valueOf(System.currentTimeMillis()) : sessionId);
        builder.setSeq(seq);
        builder.setAppVer(121);
        builder.setPackageCode(BaseApplication.app.getPackageChannel().channelCode);
        builder.setPlat(1);
        builder.setAppId(5);
        // Maps "en" to 1, "zh" to 2 and "zh-tw" to 3, and any other value leaves the language
        // field unset. A null language throws a NullPointerException here.
        if (language.equals("en")) {
            builder.setLanguage(1);
        } else if (language.equals("zh")) {
            builder.setLanguage(2);
        } else if (language.equals("zh-tw")) {
            builder.setLanguage(3);
        }
        return builder.build();
    }
}
