/*
 * Callbacks through which FingerprintChecker reports one scan. Its checks before the scan end in
 * onNoSensor or onNoFingerprint. A scan that starts gives onListening, and the sensor's own
 * answers come back as onError, onHelp, onNotRecognised or onRecognised.
 */
package in.dortavel.otex.diagnose;

/**
 * Events of a FingerprintChecker session.
 */
public interface DiagnoseListener {
    /**
     * An error ended the scan, with the FingerprintManager error code and its text.
     */
    void onError(int status, CharSequence msg);

    /**
     * A hint for the user while scanning, with the help code and its text.
     */
    void onHelp(int status, CharSequence msg);

    /**
     * The device has no usable fingerprint sensor.
     */
    void onNoSensor();

    void onPaused();

    /**
     * The sensor works but no fingerprint is enrolled.
     */
    void onNoFingerprint();

    /**
     * A finger was read but not recognised.
     */
    void onNotRecognised();

    /**
     * The sensor is listening: the user may place a finger.
     */
    void onListening();

    void onFailed();

    /**
     * An enrolled finger was recognised.
     */
    void onRecognised();
}
