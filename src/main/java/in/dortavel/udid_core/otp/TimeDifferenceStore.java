/*
 * Keeps one lazily created, process-wide clock offset. getInstance is synchronized so concurrent
 * first callers get the same instance, and the volatile field makes a newly stored offset visible
 * to other threads.
 */
package in.dortavel.udid_core.otp;

/**
 * Process-wide server-minus-device clock offset, in seconds.
 */
public class TimeDifferenceStore {

    public static TimeDifferenceStore instance;
    public volatile long timeDifference = 0;

    public synchronized static TimeDifferenceStore getInstance() {
        if (instance == null) {
            instance = new TimeDifferenceStore();
        }
        return instance;
    }

    public long getTimeDifference() {
        return timeDifference;
    }

    public void putTimeDiference(long timeDifference) {
        this.timeDifference = timeDifference;
    }
}
