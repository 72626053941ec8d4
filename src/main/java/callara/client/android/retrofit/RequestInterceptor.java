/*
 * RestAdapter calls intercept once per request after the body is built; the facade only adds
 * headers.
 */
package callara.client.android.retrofit;

/** Runs before every request is sent. */
public interface RequestInterceptor {

    void intercept(RequestFacade request);

    interface RequestFacade {

        void addHeader(String name, String value);
    }
}
