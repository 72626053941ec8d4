/*
 * Extends ClientException with no state of its own; all four constructors forward their argument
 * to the superclass. It is a separate class from java.net.SocketException despite the same simple
 * name.
 */
package dravidor.client.android.hardware.library.exception;

import callara.client.android.exception.ClientException;

public class SocketException extends ClientException {

    public SocketException() {
        super();
    }

    public SocketException(int code) {
        super(code);
    }

    public SocketException(Throwable throwable) {
        super(throwable);
    }

    public SocketException(String detailMessage) {
        super(detailMessage);
    }
}
