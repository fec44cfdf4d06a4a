/*
 * Pairs one BatteryStatus with the wall-clock time at which it was wrapped, and flattens both into
 * the single-level JSON object that the logger collects.
 */
package in.dortavel.otex.diagnose.service;

import androidx.collection.ArrayMap;

import org.json.JSONObject;

public class BatteryStatusResult {
  public BatteryStatus status;
  public long timestamp;

  public BatteryStatusResult(BatteryStatus status) {
    this.status = status;
    // Milliseconds since the epoch at construction, which is when the background read finished,
    // not when the system sent the broadcast.
    timestamp = System.currentTimeMillis();
  }

  public BatteryStatus getStatus() {
    return status;
  }

  /**
   * This reading as one JSON object of the logger's file.
   */
  public JSONObject toJson() {
    ArrayMap<String, Object> json = new ArrayMap<>();
    json.put("level", status.level);
    json.put("scale", status.scale);
    json.put("health", status.health);
    json.put("plugged", status.plugged);
    json.put("temperature", status.temperature);
    json.put("voltage", status.voltage);
    json.put("technology", status.technology);
    json.put("current_now", status.currentNow);
    json.put("current_average", status.currentAverage);
    json.put("timestamp", timestamp);
    return new JSONObject(json);
  }
}
