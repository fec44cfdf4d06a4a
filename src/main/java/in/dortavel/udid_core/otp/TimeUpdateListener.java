/*
 * Single-method callback through which a time-sync request is answered.
 */
package in.dortavel.udid_core.otp;

/**
 * Receives the server time, in epoch seconds.
 */
public interface TimeUpdateListener {
    void onSuccess(long time);
}
