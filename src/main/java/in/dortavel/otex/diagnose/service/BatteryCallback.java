/*
 * Delivers one finished battery reading to the code that asked for it.
 */
package in.dortavel.otex.diagnose.service;

public interface BatteryCallback {
  void onBatteryInfo(BatteryStatusResult result);
}
