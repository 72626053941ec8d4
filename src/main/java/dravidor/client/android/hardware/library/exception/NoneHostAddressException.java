/*
 * Subclasses HttpException without adding state; its five constructors forward their arguments
 * unchanged to the matching HttpException constructor, so it differs from its parent only by type.
 */
package dravidor.client.android.hardware.library.exception;

public class NoneHostAddressException extends HttpException {

    public NoneHostAddressException() {
        super();
    }


    public NoneHostAddressException(int code) {
        super(code);
    }

    public NoneHostAddressException(String detailMessage) {
        super(detailMessage);
    }

    public NoneHostAddressException(int code, String detailMessage) {
        super(code, detailMessage);
    }

    public NoneHostAddressException(Exception e) {
        super(e);
    }
}
