/*
 * Wraps every failed service call in one checked exception whose Kind tells callers how it failed.
 * The non-HTTP constructors keep the underlying cause and never an error body. The HTTP
 * constructor keeps the status message and the parsed body, and hasError tells whether that body
 * is there before getError is read.
 */
package in.dortavel.otexlogistics.service;

/**
 * A failed service call: what kind of failure, and for an HTTP error the server's error body.
 */
public class APIException extends Exception {

    public enum Kind {
        SOCKET_TIMEOUT, CONVERSION, NETWORK, UNEXPECTED, HTTP, INVALID_RESPONSE, INVALID_REQUEST
    }

    private final Kind kind;
    private final APIError error;

    /**
     * No cause is given, so the three-argument constructor runs with null.
     */
    public APIException(Kind kind, String message) {
        this(kind, message, null);
    }

    public APIException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.error = null;
    }

    // HTTP error: the status message, and the error body when it could be read
    public APIException(Kind kind, int code, String message, APIError error) {
        super(message);
        this.kind = kind;
        this.error = error;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * Check this before using getError; it is false for every exception built by the two non-HTTP
     * constructors.
     */
    public boolean hasError() {
        return error != null;
    }

    public APIError getError() {
        return error;
    }
}
