/*
 * Builds a dynamic proxy that turns every non-Object method into one blocking POST through the
 * Ok3Client. The url is the trimmed endpoint plus the @POST path. Parameters become a tag, a
 * converted body or form fields, the interceptor adds headers, and the response bytes are
 * converted to the generic return type. Network failures, non-2xx statuses and conversion failures
 * all become RetrofitError, which the ErrorHandler may replace before it reaches the caller.
 */
package callara.client.android.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

import callara.client.android.retrofit.client.Ok3Client;
import callara.client.android.retrofit.converter.ConversionException;
import callara.client.android.retrofit.converter.Converter;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.Field;
import callara.client.android.retrofit.http.FormUrlEncoded;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;
import callara.client.android.retrofit.mime.TypedByteArray;
import callara.client.android.retrofit.mime.TypedOutput;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Turns an interface of {@link POST} methods into synchronous HTTP calls: each call is posted to
 * endpoint + path with its {@link Body} (through the converter) or its {@link Field}s as a form,
 * and the response body is converted to the method's return type.
 */
public class RestAdapter {

    /**
     * NONE is the only level, and setLogLevel ignores its argument.
     */
    public enum LogLevel {
        NONE
    }

    private final String endpoint;

    private final Ok3Client client;

    private final Converter converter;

    private final ErrorHandler errorHandler;

    private final RequestInterceptor interceptor;

    private RestAdapter(Builder b) {
        // One trailing slash is dropped, so an endpoint ending in /api/ and a path /send join as
        // /api/send.
        endpoint = b.endpoint.endsWith("/") ? b.endpoint.substring(0, b.endpoint.length() - 1) : b.endpoint;
        client = b.client;
        converter = b.converter;
        errorHandler = b.errorHandler;
        interceptor = b.interceptor;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // equals, hashCode and toString run on the InvocationHandler itself, not through
                // call.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                try {
                    // args is null for a method without parameters.
                    return call(method, args == null ? new Object[0] : args);
                } catch (RetrofitError e) {
                    // Only RetrofitError goes through the handler; other exceptions from call,
                    // such as a missing @POST, reach the caller unchanged.
                    throw errorHandler == null ? e : errorHandler.handleError(e);
                }
            }
        });
    }

    private Object call(Method method, Object[] args) {
        POST post = method.getAnnotation(POST.class);
        if (post == null) {
            throw new IllegalArgumentException(method + " has no @POST");
        }
        String url = endpoint + post.value();
        final Request.Builder request = new Request.Builder().url(url);
        // Without @FormUrlEncoded, @Field parameters are ignored; with it, null fields are left
        // out and the others go through String.valueOf.
        FormBody.Builder form = method.isAnnotationPresent(FormUrlEncoded.class) ? new FormBody.Builder() : null;
        RequestBody body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            for (Annotation a : annotations[i]) {
                if (a instanceof Tag) {
                    if (args[i] != null) {
                        request.tag(args[i]);
                    }
                } else if (a instanceof Body) {
                    // The converter supplies both bytes and mime type; if the method is also
                    // form-encoded, the form built below replaces this body.
                    TypedOutput out = converter.toBody(args[i]);
                    body = RequestBody.create(MediaType.parse(out.mimeType()), out.getBytes());
                } else if (a instanceof Field && form != null && args[i] != null) {
                    form.add(((Field) a).value(), String.valueOf(args[i]));
                }
            }
        }
        if (form != null) {
            body = form.build();
        }
        // Runs after the body is chosen and before sending; headers it adds are appended to those
        // already set.
        if (interceptor != null) {
            interceptor.intercept(new RequestInterceptor.RequestFacade() {
                @Override
                public void addHeader(String name, String value) {
                    request.addHeader(name, value);
                }
            });
        }
        Response response;
        byte[] bytes;
        try {
            // OkHttp requires a body for POST, so a call with neither body nor form sends an empty
            // one; the call blocks the current thread.
            response = client.execute(request.post(body == null ? RequestBody.create(null, new byte[0]) : body).build());
            try {
                // The body is read in full before the response is closed, so the conversion below
                // works on bytes alone.
                bytes = response.body() == null ? null : response.body().bytes();
            } finally {
                response.close();
            }
        } catch (IOException e) {
            throw new RetrofitError("network error", e);
        }
        // isSuccessful means a 2xx status; any other code fails even though its body was already
        // read, and that body is dropped.
        if (!response.isSuccessful()) {
            throw new RetrofitError("HTTP " + response.code() + " from " + url, null);
        }
        // A response without a body returns null for any return type.
        if (bytes == null) {
            return null;
        }
        // The type may be null when the server sends no Content-Type; the converter receives it as
        // is.
        String type = response.header("Content-Type");
        try {
            return converter.fromBody(new TypedByteArray(type, bytes), method.getGenericReturnType());
        } catch (ConversionException e) {
            throw new RetrofitError("conversion error: " + url, e);
        }
    }

    public static class Builder {

        private String endpoint;

        private Ok3Client client;

        private Converter converter;

        private ErrorHandler errorHandler;

        private RequestInterceptor interceptor;

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder setClient(Ok3Client client) {
            this.client = client;
            return this;
        }

        /** Calls are synchronous only, so the executors are not used. */
        public Builder setExecutors(Executor httpExecutor, Executor callbackExecutor) {
            return this;
        }

        public Builder setErrorHandler(ErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        public Builder setConverter(Converter converter) {
            this.converter = converter;
            return this;
        }

        public Builder setRequestInterceptor(RequestInterceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public Builder setLogLevel(LogLevel logLevel) {
            return this;
        }

        public RestAdapter build() {
            // Fails at build rather than at the first call; the error handler and interceptor stay
            // optional.
            if (endpoint == null || client == null || converter == null) {
                throw new IllegalStateException("endpoint, client and converter are required");
            }
            return new RestAdapter(this);
        }
    }
}
