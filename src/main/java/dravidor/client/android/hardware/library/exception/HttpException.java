/*
 * HTTP-layer failure type. Being a ClientException, one thrown from a ControllerRunnable keeps its
 * code in BaseControllers, and is passed on unchanged when its detail is non-empty.
 */
package dravidor.client.android.hardware.library.exception;

import callara.client.android.exception.ClientException;

/**
 * HTTP-layer exception carrying the server result code. Each constructor only forwards to the
 * matching ClientException constructor.
 */
public class HttpException extends ClientException {

    public HttpException() {
        super();
    }

    public HttpException(int code) {
        super(code);
    }

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(int code, String detailMessage) {
        super(code, detailMessage);
    }

    public HttpException(Exception e) {
        super(e);
    }
}
