/*
 * Holds the server clock value from a reply and exposes it read-only through getTime.
 */
package in.dortavel.otexlogistics.response;

/**
 * The server's time, in epoch seconds.
 */
public class ServerTimeResponse extends BaseResponse {

    /**
     * Epoch seconds, not milliseconds; nothing in this class writes it, so it stays 0 until it is
     * filled from outside.
     */
    private long time;

    public long getTime() {
        return time;
    }
}
