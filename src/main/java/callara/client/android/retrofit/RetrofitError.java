/*
 * Unchecked exception that passes a failed call's message and its underlying cause up to callers.
 */
package callara.client.android.retrofit;

/** A call failed: transport error, non-2xx status or a body that could not be converted. */
public class RetrofitError extends RuntimeException {

    public RetrofitError(String message, Throwable cause) {
        super(message, cause);
    }
}
