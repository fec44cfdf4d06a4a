/*
 * Runs one fingerprint scan and reports it to a DiagnoseListener. authenticate checks for
 * hardware, then for an enrolled finger, and only then starts the scan. From then on the framework
 * calls the AuthenticationCallback overrides below, and each one forwards to a single listener
 * method. cancel ends the running scan, and its CANCELED error is kept from the listener.
 */
package in.dortavel.otex.diagnose;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;

/**
 * Starts one fingerprint scan and tells the listener how it goes. API 23 and later.
 */
@RequiresApi(Build.VERSION_CODES.M)
public class FingerprintChecker extends FingerprintManager.AuthenticationCallback {

    public final Context context;
    public final DiagnoseListener listener;
    /**
     * Null until the first authenticate that gets past both checks; each scan started replaces it,
     * so cancel only reaches the latest scan.
     */
    public CancellationSignal cancellationSignal;

    public FingerprintChecker(Context context, DiagnoseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Checks for a sensor and an enrolled finger, then listens for a scan.
     */
    public void authenticate() {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        if (manager == null || !manager.isHardwareDetected()) {
            listener.onNoSensor();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            listener.onNoFingerprint();
            return;
        }
        cancellationSignal = new CancellationSignal();
        // No crypto object is passed, so the scan only reports whether an enrolled finger matched;
        // flags must be 0 for this call.
        manager.authenticate(null, cancellationSignal, 0, this, null);
        // Reported only after the scan was handed to the framework; both early returns above skip
        // this call.
        listener.onListening();
    }

    /**
     * Stops the scan that authenticate started, if any; it ends with CANCELED.
     */
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // A scan replaced by a newer one ends with CANCELED; that is no error of the user's.
        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            listener.onError(errorCode, errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        listener.onHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onRecognised();
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onNotRecognised();
    }
}
