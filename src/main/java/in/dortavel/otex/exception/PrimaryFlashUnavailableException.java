/*
 * A checked exception with just a message; callers must handle or declare it.
 */
package in.dortavel.otex.exception;

/**
 * Thrown when the back (primary) camera has no flash.
 */
public class PrimaryFlashUnavailableException extends Exception {

    public PrimaryFlashUnavailableException(String message) {
        super(message);
    }
}
