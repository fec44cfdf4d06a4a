/*
 * A checked exception with a message only, to be caught or declared.
 */
package in.dortavel.otex.exception;

/**
 * Thrown when the front (secondary) camera has no flash.
 */
public class SecondaryFlashUnavailableException extends Exception {

    public SecondaryFlashUnavailableException(String message) {
        super(message);
    }
}
