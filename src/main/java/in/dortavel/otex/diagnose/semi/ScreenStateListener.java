/*
 * Callbacks for screen-on and screen-off broadcasts, used by the power-button test.
 */
package in.dortavel.otex.diagnose.semi;

public interface ScreenStateListener {
    void onScreenOn();

    void onScreenOff();
}
