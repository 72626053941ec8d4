/*
 * Cache-layer failure type. It adds nothing to ClientException, so any handler that catches
 * ClientException catches it too.
 */
package dravidor.client.android.hardware.library.exception;

import callara.client.android.exception.ClientException;

/**
 * Local cache exception. Each constructor only forwards to the matching ClientException
 * constructor.
 */
public class CacheException extends ClientException {

    public CacheException() {
        super();
    }

    public CacheException(String message) {
        super(message);
    }

    public CacheException(Exception e) {
        super(e);
    }
}
