/*
 * Callbacks the connectivity receiver makes after each connectivity broadcast it handles.
 */
package in.dortavel.udid_core.otp;

public interface NetworkConnectivityListener {
    void whenConnected();
    void whenDisconnected();
}
