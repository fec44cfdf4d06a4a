/*
 * Callback through which the host is asked for the server time.
 */
package in.dortavel.udid_core.otp;

/**
 * Asked for the server time; answers through the given callback.
 */
public interface TimeSyncRequestListener {
    void onTimeSyncRequest(TimeUpdateListener callback);
}
