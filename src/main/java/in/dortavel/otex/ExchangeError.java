/*
 * Names the errors the library reports itself, each with the fixed text that is handed to the
 * host.
 */
package in.dortavel.otex;

/**
 * Errors of an exchange that the library finds itself. Each kind carries the message shown to the
 * user.
 */
public class ExchangeError {

    public enum Kind {
        UNKNOWN_ERROR("Something went wrong, please try again"),
        INVALID_RESPONSE("The server sent an invalid response");

        public final String message;

        Kind(String message) {
            this.message = message;
        }
    }
}
