/*
 * A checked exception holding only a message, which callers must catch or declare.
 */
package in.dortavel.otex.exception;

/**
 * Thrown when the front (secondary) camera cannot be found or opened.
 */
public class SecondaryCameraUnavailableException extends Exception {

    public SecondaryCameraUnavailableException(String message) {
        super(message);
    }
}
