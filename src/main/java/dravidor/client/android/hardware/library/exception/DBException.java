/*
 * Subclasses ClientException without adding state; each of the four constructors passes its
 * argument straight to the matching superclass constructor.
 */
package dravidor.client.android.hardware.library.exception;

import callara.client.android.exception.ClientException;

public class DBException extends ClientException {

    public DBException() {
        super();
    }

    public DBException(int code) {
        super(code);
    }

    public DBException(String message) {
        super(message);
    }

    public DBException(Exception e) {
        super(e);
    }
}
