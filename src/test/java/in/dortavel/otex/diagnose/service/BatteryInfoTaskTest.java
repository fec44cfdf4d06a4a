/*
 * Checks that BatteryInfoTask turns the sticky ACTION_BATTERY_CHANGED intent into a
 * BatteryStatusResult. doInBackground and onPostExecute are called straight from the test thread,
 * so no executor or looper is involved. The callback stores its result in a one-element array the
 * test then reads.
 */
package in.dortavel.otex.diagnose.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryInfoTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stickyBatteryBroadcastBecomesAReading() {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900);
        context.sendStickyBroadcast(intent);
        BatteryStatusResult[] delivered = new BatteryStatusResult[1];
        BatteryInfoTask task = new BatteryInfoTask(context, result -> delivered[0] = result);
        // doInBackground reads the sticky intent sent just above, and its return goes directly to
        // onPostExecute, which passes it to the callback.
        task.onPostExecute(task.doInBackground());

        BatteryStatus status = delivered[0].getStatus();
        assertEquals(42, status.getLevel());
        assertEquals(100, status.getScale());
        assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, status.getHealth());
        // Temperature and voltage come back as the raw extras, 315 and 3900, with no scaling
        // applied.
        assertEquals(315, status.getTemperature());
        assertEquals(3900, status.getVoltage());
    }

    @Test
    public void noBatteryPresentGivesNoReading() {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, false));
        // With EXTRA_PRESENT false the result is null; the null callback is never used because
        // onPostExecute is not called.
        assertNull(new BatteryInfoTask(context, null).doInBackground());
    }
}
