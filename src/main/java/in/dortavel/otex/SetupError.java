/*
 * Carries the message of a setup failure to the host, taken either from a library error kind or
 * from the text it is given.
 */
package in.dortavel.otex;

/**
 * An error handed to the host through onExchangeSetup: one of the library's own kinds, or the
 * server's error reply {"mssg", "error"}.
 */
public class SetupError {
    public final String message;

    public SetupError(ExchangeError.Kind kind) {
        this(kind.message, 0);
    }

    public SetupError(String message, int errorCode) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
