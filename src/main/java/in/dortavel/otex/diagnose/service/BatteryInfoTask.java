/*
 * Reads the battery state off the main thread and hands it to a BatteryCallback on the main
 * thread. doInBackground takes the last sticky battery-changed broadcast, copies its extras into a
 * BatteryStatus and, on Lollipop and later, adds current readings from BatteryManager.
 * onPostExecute passes the wrapped result on only when the result and the callback are both
 * non-null.
 */
package in.dortavel.otex.diagnose.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class BatteryInfoTask
    extends AsyncTask<Void, Void, BatteryStatusResult> {

  /**
   * One shared filter serves every task, since each task only reads the sticky broadcast with it.
   */
  public static IntentFilter batteryChangedFilter =
      new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
  /**
   * Held weakly so a pending task does not keep the context alive.
   */
  public final WeakReference<Context> contextRef;
  public BatteryCallback callback;


  public BatteryInfoTask(Context context,
                         BatteryCallback callback) {
    this.contextRef = new WeakReference<>(context);
    this.callback = callback;
  }

  @Override
  @Nullable
  public BatteryStatusResult doInBackground(Void... unused) {

    Context context = contextRef.get();

    // A null receiver only reads the last sticky battery broadcast.
    Intent batteryIntent = context.registerReceiver(null, batteryChangedFilter);

    if (batteryIntent != null) {
      BatteryStatus batteryStatus = new BatteryStatus();
      // Fields are read only when a battery is reported present; with no battery or no sticky
      // broadcast the task returns null and no callback fires.
      if (batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
        // -1 stands for any int extra the broadcast lacks, so a reader can tell a missing value
        // from a real one.
        batteryStatus.setHealth(batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
        batteryStatus.setLevel(batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        batteryStatus.setPlugged(batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
        batteryStatus.setScale(batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
        batteryStatus.setTemperature(batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
        batteryStatus.setVoltage(batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
        batteryStatus.setTechnology(batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
        // Below Lollipop the two current fields are never set and stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
          batteryStatus.setCurrentAverage(manager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE));
          batteryStatus.setCurrentNow(manager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        }
        // The result takes its timestamp here, right after the broadcast is read.
        return new BatteryStatusResult(batteryStatus);
      }
    }
    return null;
  }

  @Override
  public void onPostExecute(@Nullable BatteryStatusResult result) {
    super.onPostExecute(result);
    if (result != null && callback != null) {
      callback.onBatteryInfo(result);
    }
  }
}
