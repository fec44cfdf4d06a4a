/*
 * Holds the message text of an error body; its only accessor returns it unchanged, possibly null.
 */
package in.dortavel.otexlogistics.service;

/**
 * The error body of an HTTP error reply: {"message": "..."}.
 */
public class APIError {

    private String message;

    public String getMessage() {
        return message;
    }
}
