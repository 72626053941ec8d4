/*
 * Mutable description of one store request in public fields. The host, converter, method name,
 * FYPBType and Class fields have the same types as the values of the method annotations. It also
 * has slots for a typed request body (SMS, login, register), a string body and a tag.
 */
package dravidor.client.android.hardware.library.store.remote.manager;

import java.util.LinkedHashMap;
import java.util.Map;

import dravidor.client.android.hardware.library.http.HttpProtocolFactory;
import dravidor.client.android.hardware.library.store.remote.core.CheckSmsReq;
import dravidor.client.android.hardware.library.store.remote.core.GetSmsReq;
import dravidor.client.android.hardware.library.store.remote.core.LoginReq;
import dravidor.client.android.hardware.library.store.remote.core.RegisterReq;

public class HttpStoreRequest {
    public HttpProtocolFactory.Host host;
    public HttpProtocolFactory.Converter converter;
    public String methodName;
    public HttpProtocolFactory.FYPBType fypbType;
    /**
     * Final and created up front, so it is never null. The LinkedHashMap keeps parameters in the
     * order they were put in when iterated.
     */
    public final Map<String, Object> protobufParams = new LinkedHashMap<String, Object>();
    public CheckSmsReq checkSmsReq;
    public GetSmsReq getSmsReq;
    public Class<?> clazz;
    public String bodyParams;
    public String tag;
    public LoginReq loginReq;
    public RegisterReq registerReq;
}
