package in.dortavel.otex;

/**
 * An error handed to the host through onExchangeSetup: one of the library's own kinds, or the
 * server's error reply {"mssg", "error"}.
 */
public class SetupError {
    public final String message;
    // The server's "error" code; 0 for the library's own kinds.
    public final int errorCode;

    public SetupError(ExchangeError.Kind kind) {
        this(kind.message, 0);
    }

    public SetupError(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }
}
