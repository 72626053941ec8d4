/*
 * RestAdapter passes each RetrofitError here and throws the returned Throwable in its place.
 */
package callara.client.android.retrofit;

/** Chooses what a failed call throws. */
public interface ErrorHandler {

    Throwable handleError(RetrofitError cause);
}
