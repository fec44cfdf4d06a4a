/*
 * Turns each connectivity-change broadcast into a call on one static listener: whenConnected if
 * the active network is connected or connecting, and whenDisconnected otherwise. The listener is a
 * single static field, so whichever OTPManager or OtpGeneratorActivity set it last receives every
 * event.
 */
package in.dortavel.udid_core.otp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

    /**
     * Setting this replaces any earlier listener, and null turns the callbacks off.
     */
    public static NetworkConnectivityListener listener;

    public static void setConnectivityListener(NetworkConnectivityListener aListener) {
        listener = aListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("app", "Network connectivity change");
        // Broadcasts without extras are ignored.
        if (intent.getExtras() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A connecting network counts as connected, and no active network counts as
                // disconnected.
                boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                if (listener != null) {
                    if (isConnected)
                        listener.whenConnected();
                    else
                        listener.whenDisconnected();
                }
            }
        }
    }
}
