/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package in.dortavel.otex.exception;

/**
 * Thrown when the back (primary) camera cannot be found or opened.
 */
public class PrimaryCameraUnavailableException extends Exception {

    public PrimaryCameraUnavailableException(String message) {
        super(message);
    }
}
