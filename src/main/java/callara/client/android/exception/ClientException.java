/*
 * Unchecked, so it travels through callbacks and listeners without throws clauses; code stays 0 in
 * the constructors that do not set it.
 */
package callara.client.android.exception;

/**
 * Unchecked error of the client layers: an optional numeric code (-1 for a detail text alone), a
 * detail text for the user and the exception that caused it.
 */
public class ClientException extends RuntimeException {

    private int code;
    private String detail;
    private Throwable exception;

    public ClientException() {
        super();
    }

    public ClientException(int code) {
        super("code " + code);
        this.code = code;
    }

    public ClientException(String detail) {
        super(detail);
        this.code = -1;
        this.detail = detail;
    }

    public ClientException(int code, String detail) {
        super(detail);
        this.code = code;
        this.detail = detail;
    }

    /**
     * Detail is copied from the cause's message, and the cause is kept both as exception and as
     * getCause; code stays 0.
     */
    public ClientException(Throwable exception) {
        super(exception);
        this.exception = exception;
        this.detail = exception == null ? null : exception.getMessage();
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    public Throwable getException() {
        return exception;
    }
}
