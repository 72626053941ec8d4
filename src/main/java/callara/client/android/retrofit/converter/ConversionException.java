/*
 * Checked exception that wraps whatever error was raised while converting a body.
 */
package callara.client.android.retrofit.converter;

/** A body could not be turned into or out of an object. */
public class ConversionException extends Exception {

    public ConversionException(Throwable cause) {
        super(cause);
    }
}
