package in.dortavel.otex.diagnose.service;

/**
 * Wraps one BatteryStatus so each reading is a distinct object.
 */
public class BatteryStatusResult {
  public BatteryStatus status;

  public BatteryStatusResult(BatteryStatus status) {
    this.status = status;
    long timestamp = System.currentTimeMillis();
  }

  public BatteryStatus getStatus() {
    return status;
  }
}
