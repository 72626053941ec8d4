/*
 * Turns calls on annotated store interfaces into remote requests. getStore hands out a
 * java.lang.reflect.Proxy whose handler reads the called method's annotations to pick a host, a
 * protocol class, a converter and a request type. For the protobuf converter, parameter
 * annotations fill a HttpStoreRequest, and one of five builders wraps that data with client info
 * and the session key into an FY_CLIENT message. The method of the same name on the protocol
 * object is then invoked reflectively, and a reply code of 200 is decoded into the interface's
 * return type. The JSON converter instead finds a matching method on a new protocol object and
 * passes the arguments straight through. Error replies become exceptions from HttpExceptionFilter,
 * and a static counter shared by all handlers caps relogin retries before forcing a logout.
 */
package dravidor.client.android.hardware.library.store.remote.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.ByteString;

import callara.client.android.exception.ClientException;
import callara.client.android.support.GsonUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.executor.MainThreadExecutor;
import callara.client.android.utils.java.TypeTools;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.GetVerifyCodeBean;
import dravidor.client.android.hardware.library.bean.LoginBean;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.exception.HttpException;
import dravidor.client.android.hardware.library.exception.HttpExceptionFilter;
import dravidor.client.android.hardware.library.exception.NoneHostAddressException;
import dravidor.client.android.hardware.library.http.HttpProtocolFactory;
import dravidor.client.android.hardware.library.http.gpb.FYPB;
import dravidor.client.android.hardware.library.message.MessagingApplication;
import dravidor.client.android.hardware.library.store.remote.core.CheckSmsReq;
import dravidor.client.android.hardware.library.store.remote.core.GetSmsReq;
import dravidor.client.android.hardware.library.store.remote.core.LoginReq;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolBodyParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolCheckSmsReqParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolClazz;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolConverter;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolGetSmsReqParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolHost;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolLoginReqParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolMethod;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolRegisterReqParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolTag;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolType;
import dravidor.client.android.hardware.library.store.remote.core.RegisterReq;
import dravidor.client.android.hardware.library.utils.FileLogUtils;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * Holds the account that every proxy it creates works for, and a per-instance cache of proxies for
 * signed-in accounts.
 */
public class HttpStoreManager {
    private static final String TAG = "HttpStoreManager";

    /**
     * Passed to each ProxyHandler. Its visitor flag decides caching in getStore and controls the
     * auth check on common requests, and its session key goes into the client info of every
     * protobuf request.
     */
    private Account mAccount;
    /**
     * Keyed by the interface's fully qualified name, so repeated getStore calls for one interface
     * return the same proxy. Only non-visitor proxies are stored here.
     */
    private final Map<String, Object> mHttpProtocolCacheMap = new ConcurrentHashMap<>();

    public HttpStoreManager(Account account) {
        mAccount = account;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getStore(final Class<T> httpStoreClazz) {
        Object o = null;
        // Visitor proxies are built on every call and never cached. A proxy obtained while the
        // account was a visitor is therefore not the one returned after sign-in, because the
        // non-visitor branch only looks in the cache.
        if (!mAccount.isVistor()) {
            if (mHttpProtocolCacheMap.containsKey(httpStoreClazz.getName())) {
                o = mHttpProtocolCacheMap.get(httpStoreClazz.getName());
            } else {
                // Each proxy gets its own handler bound to this manager's account, and it is
                // created with httpStoreClazz as its only interface.
                o = Proxy.newProxyInstance(httpStoreClazz.getClassLoader(), new Class<?>[] { httpStoreClazz },
                        new ProxyHandler<T>(mAccount));
                mHttpProtocolCacheMap.put(httpStoreClazz.getName(), o);
            }
        } else {
            o = Proxy.newProxyInstance(httpStoreClazz.getClassLoader(), new Class<?>[] { httpStoreClazz },
                    new ProxyHandler<T>(mAccount));
        }
        // The cast holds because the proxy was created with httpStoreClazz as its sole interface.
        return (T) o;
    }

    /**
     * Dispatches each proxied call by its annotations. Handlers are one per proxy, but all of them
     * share the static relogin counter.
     */
    private static class ProxyHandler<T> implements InvocationHandler {
        /**
         * Counts relogin attempts made by authAccount across all handlers. Once it is above 32,
         * the next attempt schedules a logout instead, and the count is reset to 0 on the main
         * thread.
         */
        private static volatile short sLoginCount = 0;
        private Account mAccount;

        public ProxyHandler(Account account) {
            mAccount = account;
        }

        @Override
        public Object invoke(Object proxy, final Method method, Object[] args) throws Throwable {
            try {
                HttpStoreRequest httpStoreRequest = new HttpStoreRequest();
                // This must run first. It fills host, clazz, type, converter and method name, and
                // applies the defaults (Biz host, ProtoBuf converter, Common type) that the
                // branches below depend on.
                parseMethodAnnotations(method, httpStoreRequest);

                // clazz is only set by a ProtocolClazz annotation and has no default. Without it
                // there is no protocol class to call, so the request fails.
                if (httpStoreRequest.clazz != null) {
                    Object result = null;
                    if (httpStoreRequest.converter == HttpProtocolFactory.Converter.ProtoBuf) {
                        // Parameter annotations are read only on the protobuf path. The JSON path
                        // hands the raw argument array to the protocol method instead.
                        parseProtobufParamsAnnotations(method, args, httpStoreRequest);
                        result = runProtoBufConverterRequest(mAccount, method, httpStoreRequest);
                        if (result != null) {
                            return result;
                        }
                    } else if (httpStoreRequest.converter == HttpProtocolFactory.Converter.Json) {
                        result = runJsonConverterRequest(method, args, httpStoreRequest);
                        if (result != null) {
                            return result;
                        }
                    } else {
                        LogUtils.e(TAG, "unknow converter");
                    }
                } else {
                    LogUtils.e(TAG, "clazz is null");
                }

                // Reached whenever no branch produced a value, for example when a run method
                // turned a reflection failure into null.
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            } catch (HttpException e) {
                // This is already an HttpException, from the filter or the default. It is rethrown
                // unchanged so the caller sees the server's error code.
                e.printStackTrace();
                throw e;
            } catch (Throwable t) {
                // Any other Throwable, such as a runtime error inside a run method, is replaced by
                // the default HttpException, so callers only ever see HttpException.
                t.printStackTrace();
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }

        /**
         * Chooses the builder by fypbType, with Common supplied as the default by
         * parseMethodAnnotations. An unknown type returns null, which invoke turns into the
         * default exception. Every branch either returns a decoded value, returns null on a
         * reflection failure, or throws on a server error.
         */
        private static Object runProtoBufConverterRequest(Account account, Method method,
                HttpStoreRequest httpStoreRequest) throws Exception {
            Object result = null;
            if (httpStoreRequest.fypbType == HttpProtocolFactory.FYPBType.Common) {
                result = runCommonProtoBufRequest(account, method, httpStoreRequest);
            } else if (httpStoreRequest.fypbType == HttpProtocolFactory.FYPBType.Login) {
                result = runLoginProtoBufRequest(account, method, httpStoreRequest);
            } else if (httpStoreRequest.fypbType == HttpProtocolFactory.FYPBType.Register) {
                result = runRegisterProtoBufRequest(account, method, httpStoreRequest);
            } else if (httpStoreRequest.fypbType == HttpProtocolFactory.FYPBType.GetSms) {
                result = runGetSmsProtoBufRequest(account, method, httpStoreRequest);
            } else if (httpStoreRequest.fypbType == HttpProtocolFactory.FYPBType.CheckSms) {
                result = runCheckSmsProtoBufRequest(account, method, httpStoreRequest);
            } else {
                LogUtils.e(TAG, "unknow fypbType");
            }
            return result;
        }

        /**
         * Sends a generic COMMON_REQ and decodes its result into the proxied method's return type.
         * The request only goes out when the account is a visitor or auth has already succeeded.
         * Otherwise authAccount relogs first and then calls back into this method, so the two can
         * recurse. The remote method is found by name, first with a (String tag, FY_CLIENT)
         * signature and then with (FY_CLIENT) alone.
         */
        private static Object runCommonProtoBufRequest(Account account, Method method,
                HttpStoreRequest httpStoreRequest) throws Exception {
            Object result = null;
            // Visitors skip the auth check, so their requests go out even while BaseApplication
            // reports that auth has not succeeded.
            if (account.isVistor() || BaseApplication.isGetAuthSuccess()) {
                Object protocolObject = null;
                try {
                    protocolObject = HttpProtocolFactory.getInstance()
                            .getProtocol(httpStoreRequest.host, httpStoreRequest.clazz);
                } catch (NoneHostAddressException e) {
                    // When the factory has no host address, the call is routed through relogin and
                    // retry instead of failing at once.
                    result = authAccount(account, method, httpStoreRequest);
                    return result;
                }

                if (protocolObject != null) {
                    String currentLanguage = LanguageUtil.getCurrentLanguage(account);
                    String paramStr = null;
                    // A ProtocolBodyParam string replaces the ProtocolParam map entirely, and the
                    // two are never merged. The map's JSON is used only when no body string was
                    // set or its serialization failed.
                    if (TextUtils.isEmpty(httpStoreRequest.bodyParams)) {
                        paramStr = GsonUtils.getInstance().parseIfNull(httpStoreRequest.protobufParams);
                    } else {
                        paramStr = httpStoreRequest.bodyParams;
                    }
                    // Client info is rebuilt on every attempt from the current language and the
                    // account's session key. A retry after authAccount therefore carries whatever
                    // key the account holds at that moment.
                    FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(currentLanguage,
                            account.getSessionKey());
                    FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
                    // The parameter JSON travels as UTF-8 bytes in the param field of the common
                    // request.
                    commonBuilder.setClientInfo(clientInfo).setParam(ByteString.copyFromUtf8(paramStr));
                    FYPB.FY_CLIENT fy = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();

                    // A ProtocolMethod value overrides the remote name. Otherwise the proxied
                    // method's own name is used, so the interface and the protocol class must then
                    // share it.
                    String methodName = null;
                    if (TextUtils.isEmpty(httpStoreRequest.methodName)) {
                        methodName = method.getName();
                    } else {
                        methodName = httpStoreRequest.methodName;
                    }

                    FYPB.FY_CLIENT res = null;
                    // The tagged signature is tried first, and a missing tag is sent as an empty
                    // string.
                    try {
                        Method protoMethod = httpStoreRequest.clazz.getMethod(methodName, String.class,
                                FYPB.FY_CLIENT.class);
                        res = (FYPB.FY_CLIENT) protoMethod.invoke(protocolObject,
                                httpStoreRequest.tag == null ? "" : httpStoreRequest.tag, fy);
                    } catch (NoSuchMethodException e) {
                        // The untagged signature is tried only when the tagged one does not exist.
                        // Any error here returns null, which invoke turns into the default
                        // exception.
                        try {
                            Method protoMethod = httpStoreRequest.clazz.getMethod(methodName, FYPB.FY_CLIENT.class);
                            res = (FYPB.FY_CLIENT) protoMethod.invoke(protocolObject, fy);
                        } catch (Exception e1) {
                            return null;
                        }
                    } catch (Exception e) {
                        // Other failures of the tagged call, including an
                        // InvocationTargetException thrown by the protocol method itself, return
                        // result, which is still null at this point.
                        return result;
                    }

                    // Only a non-null reply whose common result carries code 200 counts as
                    // success.
                    if (isCommonResponseOK(res)) {
                        Class<?> returnType = method.getReturnType();
                        // For a Boolean-mapped return type the reply body is never read: success
                        // alone yields true.
                        if (TypeTools.getClass(returnType) == Boolean.class) {
                            result = true;
                            // The same file-log block (host, method, params, outcome) is written
                            // on each outcome of the common, login and register paths, except an
                            // unauthorized reply or an early return.
                            FileLogUtils.wtf("HTTP--->", "-----------------------------------" + "\nhost--->"
                                    + httpStoreRequest.host + "\nmethod--->" + methodName + "\nparams--->" + paramStr
                                    + "\nresult--->true");
                        } else {
                            String json = res.getCommonResp().getResult().toStringUtf8();
                            // The reply's UTF-8 result is parsed as JSON into the return type. A
                            // null parse falls back to returnType.newInstance(), so the return
                            // type needs an accessible no-argument constructor.
                            Object parseResult = GsonUtils.getInstance().parseIfNull(returnType, json);
                            if (parseResult == null) {
                                parseResult = returnType.newInstance();
                            }
                            // Null List fields of the top-level bean become empty lists. Nested
                            // objects are not visited.
                            result = checkNullList(parseResult);
                            FileLogUtils.wtf("HTTP--->", "-----------------------------------" + "\nhost--->"
                                    + httpStoreRequest.host + "\nmethod--->" + methodName + "\nparams--->" + paramStr
                                    + "\nresult--->true");
                        }
                    } else {
                        // No reply at all is reported with the default exception rather than as a
                        // server error.
                        if (res == null) {
                            FileLogUtils.wtf("HTTP--->", "-----------------------------------" + "\nhost--->"
                                    + httpStoreRequest.host + "\nmethod--->" + methodName + "\nparams--->" + paramStr
                                    + "\nerror---> client network excepiton");
                            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
                        }

                        // The code is read from the common part of the reply. Code 100 takes the
                        // relogin path below, and every other non-200 code goes to the filter.
                        int statusCode = res.getCommonResp().getCommonResult().getErrCode();
                        if (statusCode == 100) {
                            // not authorized: re-authenticate and retry the request
                            BaseApplication.setAuthSuccess(false);
                            ((MessagingApplication) MessagingApplication.app).setupMessageReadThreadPre();
                            // authAccount relogs and reruns this method. Its value, or null when
                            // relogin fails or the attempt limit is reached, becomes this call's
                            // result.
                            result = authAccount(account, method, httpStoreRequest);
                        } else {
                            FileLogUtils.wtf("HTTP--->", "-----------------------------------" + "\nhost--->"
                                    + httpStoreRequest.host + "\nmethod--->" + methodName + "\nparams--->" + paramStr
                                    + "\nerror--->" + res.getCommonResp().getCommonResult().getErrCode());
                            // The filter turns the server's common result, together with the
                            // account, into the exception that is thrown.
                            throw HttpExceptionFilter.getInstance().filter(account,
                                    res.getCommonResp().getCommonResult());
                        }
                    }
                } else {
                    // A null protocol object leaves result null, so invoke throws the default
                    // exception.
                    LogUtils.e(TAG, "protocolObject is null");
                }
            } else {
                // When auth has not succeeded yet for a non-visitor, the request is made only
                // through authAccount's retry after relogin.
                result = authAccount(account, method, httpStoreRequest);
            }
            return result;
        }

        /**
         * Relogs synchronously and reruns the common request, raising the shared counter once per
         * attempt. Any exception from relogin or from the retried request lands in the catch
         * below. Unless it is a ClientException with one of the listed codes, it is only logged or
         * dropped, and null comes back.
         */
        private static Object authAccount(final Account account, final Method method,
                HttpStoreRequest httpStoreRequest) {
            // The check runs before the increment. Counts 0 through 32 each allow one attempt, so
            // 33 relogins run before a call takes the logout path, and that call does not relog at
            // all.
            if (sLoginCount > 32) {
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The reset runs on the main thread. Calls made before it runs still see
                        // the high count and each schedule another logout.
                        sLoginCount = 0;
                        BaseApplication.app.logout(new ClientException(PetStringUtil.getString(R.string.login_exception_tip)));
                    }
                });
            } else {
                try {
                    sLoginCount++;
                    // Runs on the proxy caller's thread before the retry, so the retried request
                    // carries the account state left by relogin.
                    UserController.getInstance().reloginSync(account);
                    // The retry can come back here through the auth check or code 100, so the
                    // recursion only ends on success, on an exception or when the counter passes
                    // 32.
                    return runCommonProtoBufRequest(account, method, httpStoreRequest);
                } catch (final Exception e1) {
                    if (e1 instanceof ClientException) {
                        LogUtils.e(TAG, "relogin fail", e1);
                        final int code = ((ClientException) e1).getCode();
                        // Only these ClientException codes end the session. Other ClientExceptions
                        // are logged, and the call returns null.
                        if (code == 4102 || code == 4103
                                || code == 4101 || code == 4105
                                || code == 4117) {
                            // A final copy is made so the main-thread runnable can hand this exact
                            // exception to logout.
                            final ClientException clientException = (ClientException) e1;
                            MainThreadExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    BaseApplication.app.logout(clientException);
                                }
                            });
                        }
                    }
                }
            }
            // Reached on the logout path and on any failure; invoke then throws the default
            // HttpException.
            return null;
        }

        /**
         * Builds a LOGIN_REQ from the LoginReq argument and returns a LoginBean. Unlike the common
         * path, it makes no auth check and no relogin retry. httpStoreRequest.loginReq must have
         * been set by a ProtocolLoginReqParam argument, because it is used here without a null
         * check. The proxied method must declare exactly LoginBean as its return type; any other
         * type is logged and yields null.
         */
        private static Object runLoginProtoBufRequest(Account account, Method method,
                HttpStoreRequest httpStoreRequest) throws Exception {
            LoginBean result = null;
            String currentLanguage = LanguageUtil.getCurrentLanguage(account);
            String paramStr = null;
            if (TextUtils.isEmpty(httpStoreRequest.bodyParams)) {
                paramStr = GsonUtils.getInstance().parseIfNull(httpStoreRequest.protobufParams);
            } else {
                paramStr = httpStoreRequest.bodyParams;
            }
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(currentLanguage,
                    account.getSessionKey());
            FYPB.LOGIN_REQ.Builder reqBuilder = FYPB.LOGIN_REQ.newBuilder();
            // Type and expireTime are copied as they are. Only the string fields get a
            // null-to-empty guard, because protobuf builder setters throw on null.
            reqBuilder.setClientInfo(clientInfo).setType(httpStoreRequest.loginReq.loginType)
                    .setName(httpStoreRequest.loginReq.userName == null ? "" : httpStoreRequest.loginReq.userName)
                    .setPassword(httpStoreRequest.loginReq.passWord == null ? "" : httpStoreRequest.loginReq.passWord)
                    .setToken(httpStoreRequest.loginReq.token == null ? "" : httpStoreRequest.loginReq.token)
                    .setExpireTime(httpStoreRequest.loginReq.expireTime)
                    .setCountryCode(httpStoreRequest.loginReq.countryCode == null ? "" : httpStoreRequest.loginReq.countryCode)
                    .setParam(ByteString.copyFromUtf8(paramStr));
            FYPB.FY_CLIENT fy = FYPB.FY_CLIENT.newBuilder().setLoginReq(reqBuilder).build();

            // Unlike runCommonProtoBufRequest, a NoneHostAddressException from the factory is not
            // caught here; it reaches invoke and becomes the default exception.
            Object protocolObject = HttpProtocolFactory.getInstance().getProtocol(httpStoreRequest.host,
                    httpStoreRequest.clazz);
            if (protocolObject != null) {
                String methodName = null;

                if (TextUtils.isEmpty(httpStoreRequest.methodName)) {
                    methodName = method.getName();
                } else {
                    methodName = httpStoreRequest.methodName;
                }

                FYPB.FY_CLIENT res = null;
                try {
                    Method protoMethod = httpStoreRequest.clazz.getMethod(methodName, String.class,
                            FYPB.FY_CLIENT.class);
                    res = (FYPB.FY_CLIENT) protoMethod.invoke(protocolObject,
                            httpStoreRequest.tag == null ? "" : httpStoreRequest.tag, fy);
                } catch (NoSuchMethodException e) {
                    try {
                        Method protoMethod = httpStoreRequest.clazz.getMethod(methodName, FYPB.FY_CLIENT.class);
                        res = (FYPB.FY_CLIENT) protoMethod.invoke(protocolObject, fy);
                    } catch (Exception e1) {
                        return null;
                    }
                } catch (Exception e) {
                    return result;
                }

                // Success is judged on the login part of the reply, not on the common part.
                if (isLoginResponseOK(res)) {
                    Class<?> returnType = method.getReturnType();
                    // Only an exact LoginBean return type is decoded, so a subclass or Object is
                    // logged and yields null.
                    if (returnType.isPrimitive() || returnType != LoginBean.class) {
                        LogUtils.e(TAG, "returnType is error");
                    } else {
                        String json = res.getLoginResp().getResult().toStringUtf8();
                        result = GsonUtils.getInstance().parseIfNull(LoginBean.class, json);
                        if (result != null) {
                            // The session id is not in the JSON result. It comes from the reply's
                            // common result and is copied onto the bean after parsing.
                            result.sessionId = res.getLoginResp().getCommonResult().getNewSessionId();
                            FileLogUtils.wtf("HTTP--->", "-----------------------------------" + "\nhost--->"
                                    + httpStoreRequest.host + "\nmethod--->" + methodName + "\nparams--->" + paramStr
                                    + "\nresult--->200");
                            return result;
                        }
                    }
                } else {
                    // A missing reply gives the default exception, while a server reply with an
                    // error is logged with its code before being thrown.
                    if (res == null) {
                        FileLogUtils.wtf("HTTP--->", "-----------------------------------" + "\nhost--->"
                                + httpStoreRequest.host + "\nmethod--->" + methodName + "\nparams--->" + paramStr
                                + "\nerror--->client network excepiton");
                        throw HttpExceptionFilter.getInstance().getDefaultHttpException();
                    } else {
                        FileLogUtils.wtf("HTTP--->", "-----------------------------------" + "\nhost--->"
                                + httpStoreRequest.host + "\nmethod--->" + methodName + "\nparams--->" + paramStr
                                + "\nerror--->" + res.getLoginResp().getCommonResult().getErrCode());
                        // For code 4103 the filter is skipped, and the exception is built directly
                        // from the code and the reply's result text.
                        if (res.getLoginResp().getCommonResult().getErrCode() == 4103) {
                            throw new HttpException(res.getLoginResp().getCommonResult()
                                    .getErrCode(), res.getLoginResp().getResult().toStringUtf8());
                        } else {
                            throw HttpExceptionFilter.getInstance().filter(account, res.getLoginResp().getCommonResult());
                        }
                    }
                }
            } else {
                LogUtils.e(TAG, "protocolObject is null");
            }
            return null;
        }

        /**
         * Follows the login flow with a REGISTR_REQ built from the RegisterReq argument, which is
         * checked for null first. Name and password are set without a null guard, so they must be
         * non-null, while the other strings default to empty. It returns a LoginBean carrying the
         * new session id from the reply's common result, and every error code goes through the
         * filter.
         */
        private static Object runRegisterProtoBufRequest(Account account, Method method,
                HttpStoreRequest httpStoreRequest) throws Exception {
            LoginBean result = null;

            if (httpStoreRequest.registerReq == null) {
                LogUtils.e(TAG, "registerReq is null");
                return result;
            }

            String currentLanguage = LanguageUtil.getCurrentLanguage(account);
            String paramStr = null;
            if (TextUtils.isEmpty(httpStoreRequest.bodyParams)) {
                paramStr = GsonUtils.getInstance().parseIfNull(httpStoreRequest.protobufParams);
            } else {
                paramStr = httpStoreRequest.bodyParams;
            }
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(currentLanguage,
                    account.getSessionKey());
            FYPB.REGISTR_REQ.Builder reqBuilder = FYPB.REGISTR_REQ.newBuilder();
            reqBuilder.setClientInfo(clientInfo).setType(httpStoreRequest.registerReq.registerType)
                    .setName(httpStoreRequest.registerReq.userName)
                    .setPassword(httpStoreRequest.registerReq.passWord)
                    .setToken(httpStoreRequest.registerReq.token == null ? "" : httpStoreRequest.registerReq.token)
                    .setExpireTime(httpStoreRequest.registerReq.expireTime)
                    .setVerifyCode(httpStoreRequest.registerReq.verifyCode == null ? "" : httpStoreRequest.registerReq.verifyCode)
                    .setCountryCode(httpStoreRequest.registerReq.countryCode == null ? "" : httpStoreRequest.registerReq.countryCode)
                    .setParam(ByteString.copyFromUtf8(paramStr));
            FYPB.FY_CLIENT fy = FYPB.FY_CLIENT.newBuilder().setRegistrReq(reqBuilder).build();

            // Host and class come from the method annotations, as in the other protobuf paths.
            Object protocolObject = HttpProtocolFactory.getInstance().getProtocol(httpStoreRequest.host,
                    httpStoreRequest.clazz);
            if (protocolObject != null) {
                String methodName = null;

                if (TextUtils.isEmpty(httpStoreRequest.methodName)) {
                    methodName = method.getName();
                } else {
                    methodName = httpStoreRequest.methodName;
                }

                FYPB.FY_CLIENT res = null;
                try {
                    Method protoMethod = httpStoreRequest.clazz.getMethod(methodName, String.class,
                            FYPB.FY_CLIENT.class);
                    res = (FYPB.FY_CLIENT) protoMethod.invoke(protocolObject,
                            httpStoreRequest.tag == null ? "" : httpStoreRequest.tag, fy);
                } catch (NoSuchMethodException e) {
                    try {
                        Method protoMethod = httpStoreRequest.clazz.getMethod(methodName, FYPB.FY_CLIENT.class);
                        res = (FYPB.FY_CLIENT) protoMethod.invoke(protocolObject, fy);
                    } catch (Exception e1) {
                        return null;
                    }
                } catch (Exception e) {
                    return result;
                }

                // Success is judged on the register part of the reply.
                if (isRegisterResponseOK(res)) {
                    Class<?> returnType = method.getReturnType();
                    if (returnType.isPrimitive() || returnType != LoginBean.class) {
                        LogUtils.e(TAG, "returnType is error");
                    } else {
                        String json = res.getRegistrResp().getResult().toStringUtf8();
                        result = GsonUtils.getInstance().parseIfNull(LoginBean.class, json);
                        if (result != null) {
                            result.sessionId = res.getRegistrResp().getCommonResult().getNewSessionId();
                            FileLogUtils.wtf("HTTP--->", "-----------------------------------" + "\nhost--->"
                                    + httpStoreRequest.host + "\nmethod--->" + methodName + "\nparams--->" + paramStr
                                    + "\nresult--->ok");
                            return result;
                        }
                    }
                } else {
                    if (res == null) {
                        FileLogUtils.wtf("HTTP--->", "-----------------------------------" + "\nhost--->"
                                + httpStoreRequest.host + "\nmethod--->" + methodName + "\nparams--->" + paramStr
                                + "\nerror--->client network excepiton");
                        throw HttpExceptionFilter.getInstance().getDefaultHttpException();
                    } else {
                        FileLogUtils.wtf("HTTP--->", "-----------------------------------" + "\nhost--->"
                                + httpStoreRequest.host + "\nmethod--->" + methodName + "\nparams--->" + paramStr
                                + "\nerror--->" + res.getRegistrResp().getCommonResult().getErrCode());
                        throw HttpExceptionFilter.getInstance().filter(account,
                                res.getRegistrResp().getCommonResult());
                    }
                }
            } else {
                LogUtils.e(TAG, "protocolObject is null");
            }
            return null;
        }

        /**
         * Builds a GETSMSCODE_REQ from the GetSmsReq argument and decodes the reply into a
         * GetVerifyCodeBean. Unlike the other builders, it sends no param payload, sets country
         * code, mobile and type without null guards, and writes nothing to the file log. The
         * proxied method must return exactly GetVerifyCodeBean.
         */
        private static Object runGetSmsProtoBufRequest(Account account, Method method,
                HttpStoreRequest httpStoreRequest) throws Exception {
            GetVerifyCodeBean result = null;

            if (httpStoreRequest.getSmsReq == null) {
                LogUtils.e(TAG, "getSmsReq is null");
                return result;
            }

            String currentLanguage = LanguageUtil.getCurrentLanguage(account);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(currentLanguage,
                    account.getSessionKey());
            FYPB.GETSMSCODE_REQ.Builder reqBuilder = FYPB.GETSMSCODE_REQ.newBuilder();
            reqBuilder.setClientInfo(clientInfo)
                    .setCountryCode(httpStoreRequest.getSmsReq.countryCode)
                    .setMobile(httpStoreRequest.getSmsReq.mobile)
                    .setType(httpStoreRequest.getSmsReq.type);
            FYPB.FY_CLIENT fy = FYPB.FY_CLIENT.newBuilder().setGetSmsReq(reqBuilder).build();

            Object protocolObject = HttpProtocolFactory.getInstance().getProtocol(httpStoreRequest.host,
                    httpStoreRequest.clazz);
            if (protocolObject != null) {
                FYPB.FY_CLIENT res = null;
                try {
                    String methodName = null;

                    if (TextUtils.isEmpty(httpStoreRequest.methodName)) {
                        methodName = method.getName();
                    } else {
                        methodName = httpStoreRequest.methodName;
                    }

                    // The method name is resolved inside each try by the same rule: the
                    // ProtocolMethod value, else the proxied method's name.
                    Method protoMethod = httpStoreRequest.clazz.getMethod(methodName, String.class, FYPB.FY_CLIENT.class);
                    res = (FYPB.FY_CLIENT) protoMethod.invoke(protocolObject,
                            httpStoreRequest.tag == null ? "" : httpStoreRequest.tag, fy);
                } catch (NoSuchMethodException e) {
                    try {
                        String methodName = null;

                        if (TextUtils.isEmpty(httpStoreRequest.methodName)) {
                            methodName = method.getName();
                        } else {
                            methodName = httpStoreRequest.methodName;
                        }

                        Method protoMethod = httpStoreRequest.clazz.getMethod(methodName, FYPB.FY_CLIENT.class);
                        res = (FYPB.FY_CLIENT) protoMethod.invoke(protocolObject, fy);
                    } catch (Exception e1) {
                        return null;
                    }
                } catch (Exception e) {
                    return result;
                }

                if (isGetSmsResponseOK(res)) {
                    Class<?> returnType = method.getReturnType();
                    if (returnType.isPrimitive() || returnType != GetVerifyCodeBean.class) {
                        LogUtils.e(TAG, "returnType is error");
                    } else {
                        // The parsed bean is returned even when it is null, in which case invoke
                        // throws the default exception.
                        result = GsonUtils.getInstance().parseIfNull(GetVerifyCodeBean.class,
                                res.getGetSmsResp().getResult().toStringUtf8());
                        return result;
                    }
                } else {
                    // A server reply with an error code goes to the filter, and a missing reply
                    // gives the default exception.
                    if (res != null) {
                        throw HttpExceptionFilter.getInstance().filter(account,
                                res.getGetSmsResp().getCommonResult());
                    } else {
                        throw HttpExceptionFilter.getInstance().getDefaultHttpException();
                    }
                }
            } else {
                LogUtils.e(TAG, "protocolObject is null");
            }
            return null;
        }

        /**
         * Builds a CHECKSMSCODE_REQ from the CheckSmsReq argument. On success it returns true and
         * ignores the reply body. A failed check never yields false; it throws the filtered
         * exception. A return type that TypeTools does not map to Boolean is logged and yields
         * null.
         */
        private static Object runCheckSmsProtoBufRequest(Account account, Method method,
                HttpStoreRequest httpStoreRequest) throws Exception {
            Boolean result = null;
            if (httpStoreRequest.checkSmsReq == null) {
                LogUtils.e(TAG, "checkSmsReq is null");
                return result;
            }

            String currentLanguage = LanguageUtil.getCurrentLanguage(account);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(currentLanguage,
                    account.getSessionKey());
            FYPB.CHECKSMSCODE_REQ.Builder reqBuilder = FYPB.CHECKSMSCODE_REQ.newBuilder();
            reqBuilder.setClientInfo(clientInfo)
                    .setCountryCode(httpStoreRequest.checkSmsReq.countryCode)
                    .setMobile(httpStoreRequest.checkSmsReq.mobile)
                    .setType(httpStoreRequest.checkSmsReq.type)
                    .setVerifyCode(httpStoreRequest.checkSmsReq.verifyCode);
            FYPB.FY_CLIENT fy = FYPB.FY_CLIENT.newBuilder().setCheckSmsReq(reqBuilder).build();

            // The reply is looked up the same way as on the SMS code path, including the fallback
            // to the untagged signature.
            Object protocolObject = HttpProtocolFactory.getInstance().getProtocol(httpStoreRequest.host,
                    httpStoreRequest.clazz);
            if (protocolObject != null) {
                FYPB.FY_CLIENT res = null;
                try {
                    String methodName = null;

                    if (TextUtils.isEmpty(httpStoreRequest.methodName)) {
                        methodName = method.getName();
                    } else {
                        methodName = httpStoreRequest.methodName;
                    }

                    Method protoMethod = httpStoreRequest.clazz.getMethod(methodName, String.class, FYPB.FY_CLIENT.class);
                    res = (FYPB.FY_CLIENT) protoMethod.invoke(protocolObject,
                            httpStoreRequest.tag == null ? "" : httpStoreRequest.tag, fy);
                } catch (NoSuchMethodException e) {
                    try {
                        String methodName = null;

                        if (TextUtils.isEmpty(httpStoreRequest.methodName)) {
                            methodName = method.getName();
                        } else {
                            methodName = httpStoreRequest.methodName;
                        }

                        Method protoMethod = httpStoreRequest.clazz.getMethod(methodName, FYPB.FY_CLIENT.class);
                        res = (FYPB.FY_CLIENT) protoMethod.invoke(protocolObject, fy);
                    } catch (Exception e1) {
                        return null;
                    }
                } catch (Exception e) {
                    return result;
                }
                // Success is judged on the check-SMS part of the reply.
                if (isCheckSmsResponseOK(res)) {
                    Class<?> returnType = method.getReturnType();
                    if (TypeTools.getClass(returnType) != Boolean.class) {
                        LogUtils.e(TAG, "returnType is error");
                    } else {
                        return true;
                    }
                } else {
                    if (res != null) {
                        throw HttpExceptionFilter.getInstance().filter(account,
                                res.getCheckSmsResp().getCommonResult());
                    } else {
                        throw HttpExceptionFilter.getInstance().getDefaultHttpException();
                    }
                }
            } else {
                LogUtils.e(TAG, "protocolObject is null");
            }
            return null;
        }

        /**
         * Calls a method on a new JSON-converter protocol object and returns whatever that method
         * returns, without auth checks, client info or reply decoding. The target is chosen by
         * name (the ProtocolMethod value or the proxied name) among the protocol class's public
         * methods. It must also match the arguments in count and in each TypeTools-mapped class.
         */
        private static Object runJsonConverterRequest(Method method, Object[] args,
                HttpStoreRequest httpStoreRequest) throws Exception {
            // A proxy passes null as args for a method without parameters. An empty array keeps
            // the length checks and the invoke call below uniform.
            if (args == null) {
                args = new Object[0];
            }

            Object protocolObject = HttpProtocolFactory.getInstance().newJsonConverterProtocol(httpStoreRequest.host,
                    httpStoreRequest.clazz);
            if (protocolObject != null) {
                Method protoMethod = null;
                Method[] methods = httpStoreRequest.clazz.getMethods();

                String findedMethodName = null;
                if (TextUtils.isEmpty(httpStoreRequest.methodName)) {
                    findedMethodName = method.getName();
                } else {
                    findedMethodName = httpStoreRequest.methodName;
                }

                // Every public method is scanned, and each name match overwrites the earlier pick,
                // so the last match examined decides. A match with no parameters and no arguments
                // stops the scan at once. With equal counts, the candidate survives only if each
                // parameter's mapped class equals its argument's mapped class. A count mismatch
                // clears it.
                for (Method m : methods) {
                    if (m.getName().equals(findedMethodName)) {
                        protoMethod = m;
                        Class[] methodClasses = m.getParameterTypes();
                        if ((methodClasses == null || methodClasses.length == 0)
                                && args.length == 0) {
                            break;
                        }

                        if (methodClasses != null
                                && methodClasses.length == args.length) {
                            for (int i=0;i<methodClasses.length;i++) {
                                if (TypeTools.getClass(methodClasses[i])
                                        != TypeTools.getClass(args[i])) {
                                    protoMethod = null;
                                    break;
                                }
                            }

                            continue;
                        }

                        protoMethod = null;
                    }
                }

                // When no method survives the scan, the call throws at once instead of returning
                // null.
                if (protoMethod == null) {
                    throw HttpExceptionFilter.getInstance().getDefaultHttpException();
                } else {
                    try {
                        Object result = null;
                        // Passing the array to invoke spreads it into the individual parameters.
                        // The empty case simply calls the method with none.
                        if (args.length == 0) {
                            result = protoMethod.invoke(protocolObject);
                        } else {
                            result = protoMethod.invoke(protocolObject, args);
                        }
                        return result;
                    } catch (Exception e) {
                        // Any error from the remote call, including an InvocationTargetException,
                        // becomes null, which invoke turns into the default exception.
                        return null;
                    }
                }
            } else {
                LogUtils.e(TAG, "protocolObject is null");
            }
            return null;
        }

        /**
         * True only for a non-null reply whose common part carries code 200. A reply without a
         * common part reads protobuf defaults, so its code is 0 and it counts as failure.
         */
        private static boolean isCommonResponseOK(FYPB.FY_CLIENT res) {
            boolean result = false;
            if (res != null && res.getCommonResp().getCommonResult().getErrCode() == 200) {
                result = true;
            }
            return (result);
        }

        /**
         * Applies the same 200 test to the login part of the reply.
         */
        private static boolean isLoginResponseOK(FYPB.FY_CLIENT res) {
            boolean result = false;
            if (res != null && res.getLoginResp().getCommonResult().getErrCode() == 200) {
                result = true;
            }
            return (result);
        }

        /**
         * Applies the same 200 test to the register part of the reply.
         */
        private static boolean isRegisterResponseOK(FYPB.FY_CLIENT res) {
            boolean result = false;
            if (res != null && res.getRegistrResp().getCommonResult().getErrCode() == 200) {
                result = true;
            }
            return (result);
        }

        /**
         * Applies the same 200 test to the get-SMS part of the reply.
         */
        private static boolean isGetSmsResponseOK(FYPB.FY_CLIENT res) {
            boolean result = false;
            if (res != null && res.getGetSmsResp().getCommonResult().getErrCode() == 200) {
                result = true;
            }
            return (result);
        }

        /**
         * Applies the same 200 test to the check-SMS part of the reply.
         */
        private static boolean isCheckSmsResponseOK(FYPB.FY_CLIENT res) {
            boolean result = false;
            if (res != null && res.getCheckSmsResp().getCommonResult().getErrCode() == 200) {
                result = true;
            }
            return (result);
        }

        /**
         * Pairs parameter annotations with arguments by position in two flattened lists, then
         * copies the annotated arguments into the request. The pairing assumes exactly one
         * annotation per parameter, because a parameter with none or with several shifts every
         * later pair. Null arguments are skipped, and an argument of the wrong type for its
         * annotation is ignored rather than rejected.
         */
        private static void parseProtobufParamsAnnotations(Method method, Object args,
                HttpStoreRequest httpStoreRequest) {
            List<Object> allArgs = new ArrayList<Object>();
            List<Annotation> allAnnotations = new ArrayList<Annotation>();
            addParams(allArgs, args);
            addAnnotation(allAnnotations, method);

            for (int i=0;i<allAnnotations.size();i++) {
                Annotation annotation = allAnnotations.get(i);
                Class<? extends Annotation> annotationClazz = annotation.annotationType();

                if (annotationClazz == ProtocolTag.class) {
                    // Only a String becomes the tag; if several ProtocolTag parameters are
                    // present, the last one wins.
                    Object object = allArgs.get(i);
                    if (object != null) {
                        if (object instanceof String) {
                            httpStoreRequest.tag = object.toString();
                        }
                    }
                } else if (annotationClazz == ProtocolParam.class) {
                    Object object = allArgs.get(i);
                    if (object != null) {
                        // With autoFilter, a numeric wrapper is only sent when it is positive. An
                        // Integer 0 or -3 adds nothing, while an Integer 5 is put under the
                        // annotation's name. Values of other types, such as String or Boolean, are
                        // always put.
                        boolean autoFilter = ((ProtocolParam) annotation).autoFilter();
                        if (autoFilter) {
                            Class clazz = TypeTools.getClass(object);
                            if (clazz == Short.class) {
                                if (((Short)object).shortValue() > 0) {
                                    httpStoreRequest.protobufParams.put(((ProtocolParam)annotation).name(), object);
                                }
                            } else if (clazz == Integer.class) {
                                if (((Integer)object).intValue() > 0) {
                                    httpStoreRequest.protobufParams.put(((ProtocolParam)annotation).name(), object);
                                }
                            } else if (clazz == Long.class) {
                                if (((Long)object).longValue() > 0) {
                                    httpStoreRequest.protobufParams.put(((ProtocolParam)annotation).name(), object);
                                }
                            } else if (clazz == Float.class) {
                                if (((Float)object).floatValue() > 0) {
                                    httpStoreRequest.protobufParams.put(((ProtocolParam)annotation).name(), object);
                                }
                            } else if (clazz == Double.class) {
                                if (((Double)object).doubleValue() > 0) {
                                    httpStoreRequest.protobufParams.put(((ProtocolParam)annotation).name(), object);
                                }
                            } else {
                                httpStoreRequest.protobufParams.put(((ProtocolParam)annotation).name(), object);
                            }
                        } else {
                            // Without autoFilter, any non-null value is put, zero included, and a
                            // repeated name overwrites the earlier entry.
                            httpStoreRequest.protobufParams.put(((ProtocolParam)annotation).name(), object);
                        }
                    }
                } else if (annotationClazz == ProtocolLoginReqParam.class) {
                    Object object = allArgs.get(i);
                    if (object != null) {
                        if (object instanceof LoginReq) {
                            httpStoreRequest.loginReq = (LoginReq) object;
                        }
                    }
                } else if (annotationClazz == ProtocolRegisterReqParam.class) {
                    Object object = allArgs.get(i);
                    if (object != null) {
                        if (object instanceof RegisterReq) {
                            httpStoreRequest.registerReq = (RegisterReq) object;
                        }
                    }
                } else if (annotationClazz == ProtocolGetSmsReqParam.class) {
                    Object object = allArgs.get(i);
                    if (object != null) {
                        if (object instanceof GetSmsReq) {
                            httpStoreRequest.getSmsReq = (GetSmsReq) object;
                        }
                    }
                } else if (annotationClazz == ProtocolCheckSmsReqParam.class) {
                    Object object = allArgs.get(i);
                    if (object != null) {
                        if (object instanceof CheckSmsReq) {
                            httpStoreRequest.checkSmsReq = (CheckSmsReq) object;
                        }
                    }
                } else if (annotationClazz == ProtocolBodyParam.class) {
                    Object object = allArgs.get(i);
                    if (object != null) {
                        if (object instanceof String) {
                            // A String is taken verbatim as the JSON body.
                            httpStoreRequest.bodyParams = object.toString();
                        } else {
                            try {
                                // A non-string body is serialized with only @Expose fields and
                                // with nulls written out. A serialization error leaves bodyParams
                                // null, so the ProtocolParam map is sent instead.
                                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();
                                httpStoreRequest.bodyParams = gson.toJson(object);
                            } catch (Exception e) {
                                httpStoreRequest.bodyParams = null;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Reads the method-level annotations into the request, with a later annotation of the same
         * kind overwriting an earlier one. clazz and methodName get no default, which is why
         * invoke checks clazz and the run methods fall back to the proxied method's name.
         */
        private static void parseMethodAnnotations(Method method, HttpStoreRequest httpStoreRequest) {
            Annotation[] annotations = method.getAnnotations();
            if (annotations != null) {
                Annotation annotation = null;
                for (int j = 0; j < annotations.length; j++) {
                    annotation = annotations[j];
                    Class<? extends Annotation> annotationClazz = annotation.annotationType();
                    if (annotationClazz == ProtocolHost.class) {
                        httpStoreRequest.host = ((ProtocolHost) annotation).value();
                    } else if (annotationClazz == ProtocolClazz.class) {
                        httpStoreRequest.clazz = ((ProtocolClazz) annotation).value();
                    } else if (annotationClazz == ProtocolType.class) {
                        httpStoreRequest.fypbType = ((ProtocolType) annotation).value();
                    } else if (annotationClazz == ProtocolConverter.class) {
                        httpStoreRequest.converter = ((ProtocolConverter) annotation).value();
                    } else if (annotationClazz == ProtocolMethod.class) {
                        httpStoreRequest.methodName = ((ProtocolMethod) annotation).value();
                    }
                }
            } else {
                LogUtils.e(TAG, "annotations is null");
            }

            // The defaults are applied after the scan, so an explicit annotation always takes
            // precedence.
            if (httpStoreRequest.host == null) {
                httpStoreRequest.host = HttpProtocolFactory.Host.Biz;
            }

            if (httpStoreRequest.converter == null) {
                httpStoreRequest.converter = HttpProtocolFactory.Converter.ProtoBuf;
            }

            if (httpStoreRequest.fypbType == null) {
                httpStoreRequest.fypbType = HttpProtocolFactory.FYPBType.Common;
            }
        }
    }

    /**
     * Flattens every parameter's annotations, in parameter order, into one list, dropping the
     * per-parameter grouping. Index i then matches parameter i only when each parameter carries
     * exactly one annotation.
     */
    private static void addAnnotation(List<Annotation> allAnnotationsList, Method method) {
        if (allAnnotationsList != null && method != null) {
            Annotation[][] annotations = method.getParameterAnnotations();
            if (annotations != null) {
                for (Annotation[] parameterAnnotations : annotations) {
                    if (parameterAnnotations != null) {
                        for (Annotation annotation : parameterAnnotations) {
                            allAnnotationsList.add(annotation);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends arg, recursing into Object[] so that nested arrays contribute their elements. A null
     * is kept as its own entry so that positions still line up. invoke's argument array is
     * expanded here, and so is any argument that is itself an Object[]: args ["t", new
     * String[]{"a","b"}] become ["t","a","b"]. A primitive array such as int[] is not an Object[]
     * and stays one entry.
     */
    private static void addParams(List<Object> allArgsList, Object arg) {
        if (allArgsList != null) {
            if (arg != null) {
                if (arg instanceof Object[]) {
                    Object[] obj = (Object[]) arg;
                    for (int i=0,size=obj.length;i<size;i++) {
                        addParams(allArgsList, obj[i]);
                    }
                } else {
                    allArgsList.add(arg);
                }
            } else {
                allArgsList.add(null);
            }
        }
    }

    // replaces null List fields with empty lists
    private static Object checkNullList(Object o) {
        if (o != null) {
            Object childObject = null;
            // getDeclaredFields covers only the object's own class, so null lists declared in a
            // superclass stay null.
            Field[] fields = o.getClass().getDeclaredFields();
            for (int i=0;i<fields.length;i++) {
                childObject = null;
                try {
                    Field field = fields[i];
                    // setAccessible lets private bean fields be read and set. An error on one
                    // field is swallowed, and the loop moves on to the next.
                    field.setAccessible(true);
                    Class fieldClazz = field.getType();

                    // Primitive fields cannot hold null, so they are skipped before reading.
                    if (fieldClazz.isPrimitive()) {
                        continue;
                    }

                    childObject = field.get(o);
                    if (childObject == null) {
                        // The declared type must be exactly List, so a field typed ArrayList or
                        // Collection stays null.
                        if (fieldClazz == List.class) {
                            field.set(o, new ArrayList<Object>());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        // The same object is returned, changed in place, and a null input gives null back.
        return o;
    }
}
