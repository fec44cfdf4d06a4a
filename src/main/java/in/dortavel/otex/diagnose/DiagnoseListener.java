package in.dortavel.otex.diagnose;

/**
 * Events of a FingerprintChecker session.
 */
public interface DiagnoseListener {
    /**
     * An error ended the scan, with the FingerprintManager error code and its text.
     */
    void setStatusText(int status, CharSequence msg);

    /**
     * A hint for the user while scanning, with the help code and its text.
     */
    void setDetailText(int status, CharSequence msg);

    /**
     * The device has no usable fingerprint sensor.
     */
    void onStarted();

    void onPaused();

    /**
     * The sensor works but no fingerprint is enrolled.
     */
    void onResumed();

    /**
     * A finger was read but not recognised.
     */
    void onStopped();

    /**
     * The sensor is listening: the user may place a finger.
     */
    void onCompleted();

    void onFailed();

    /**
     * An enrolled finger was recognised.
     */
    void onReset();
}
