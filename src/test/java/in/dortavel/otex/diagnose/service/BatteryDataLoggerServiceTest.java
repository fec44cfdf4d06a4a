/*
 * Checks the battery logging service under Robolectric. Sticky ACTION_BATTERY_CHANGED broadcasts
 * supply the readings, and the service is started with a duration of 60000 ms. Time is moved by
 * hand on the main looper and on the service's own looper, so the stop can be pinned to the
 * second. The test then reads the JSON log left in the files directory and its copy in external
 * Downloads. A second test covers the system's sticky restart with no intent.
 */
package in.dortavel.otex.diagnose.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BatteryDataLoggerServiceTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Sends a sticky broadcast with scale 100, plug type 2 and the given level, then drains the main
   * looper so receivers on it have seen it before returning; being sticky, it is also what a later
   * registration for the action gets at once.
   */
  private void broadcastLevel(int level) {
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PRESENT, true).putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 2)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void logsEveryBroadcastToFilesAndStopsAfterDuration() throws Exception {
    // From here on, any AsyncTask started in this test runs at once on the thread that starts it,
    // so its work is done by the time the looper idles below return.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    shadowOf(context.getSystemService(BatteryManager.class))
        .setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250000L);
    // Level 80 is already sticky when the service starts; the final check expects both 80 and this
    // later 79 among the readings.
    broadcastLevel(80);
    // as QcSplitManager.startBatteryLogger starts it
    Intent start = new Intent(context, BatteryDataLoggerService.class)
        .putExtra("Battery_Duration", 60000L);
    ServiceController<BatteryDataLoggerService> controller =
        Robolectric.buildService(BatteryDataLoggerService.class, start).create().startCommand(0, 1);
    BatteryDataLoggerService service = controller.get();
    // The service's own looper is drained first, then the main looper for what comes back from it.
    shadowOf(service.looper).idle();
    shadowOf(getMainLooper()).idle();
    broadcastLevel(79);
    // 1433 is the id the service's notification is fetched by; its text must follow the newest
    // broadcast, written as level over scale.
    Notification shown =
        shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1433);
    assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("79/100"));

    // At 59000 of 60000 ms the service must still run, and one more second must make it stop
    // itself.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(59000));
    assertFalse(shadowOf(service).isStoppedBySelf());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertTrue(shadowOf(service).isStoppedBySelf());
    controller.destroy();

    String text = new String(Files.readAllBytes(new File(service.getFilesDir(), "Log_").toPath()));
    JSONObject log = new JSONObject(text);
    assertEquals("batteryLong", log.getString("type"));
    JSONArray data = log.getJSONArray("battery_test_data");
    String levels = "";
    // Only presence is checked for levels, gathered in a space-separated string, so neither order
    // nor count of readings is asserted; the other fields must match the broadcast and the
    // BatteryManager shadow.
    for (int i = 0; i < data.length(); i++) {
      JSONObject reading = data.getJSONObject(i);
      levels += reading.getInt("level") + " ";
      assertEquals(2, reading.getInt("plugged"));
      assertEquals("Li-ion", reading.getString("technology"));
      assertEquals(-250000L, reading.getLong("current_now"));
      assertTrue(reading.getLong("timestamp") > 0);
    }
    assertTrue(levels, levels.contains("80") && levels.contains("79"));
    File[] copies = service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
    // With no file in external Downloads, copies[0] throws instead of failing the assertion.
    assertEquals(text, new String(Files.readAllBytes(copies[0].toPath())));
  }

  @Test
  public void stickyRestartWithoutIntentStopsAtOnce() {
    // After the process was killed, the system starts the service again with a null intent.
    BatteryDataLoggerService service =
        Robolectric.buildService(BatteryDataLoggerService.class).create().get();
    // With no intent there is no duration to run for, yet the service must still return
    // START_STICKY and stop itself once the main looper runs.
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    shadowOf(getMainLooper()).idle();
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
