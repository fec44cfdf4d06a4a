/*
 * Runs as a foreground service that records a battery reading on every battery-changed broadcast
 * and writes all readings as one JSON document when it is destroyed. onStartCommand registers the
 * receiver, sets up the notification and posts a first read only on the first start, and schedules
 * stopSelf after the requested duration. Each read runs a BatteryInfoTask, whose result returns
 * through onBatteryInfo, which refreshes the notification and adds the reading's JSON to
 * collectedData. onDestroy stops the receiver and looper, then saves the set to a private file and
 * to a timestamped copy in the app's external Downloads directory.
 */
package in.dortavel.otex.diagnose.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.collection.ArrayMap;

import in.dortavel.otex.R;
import in.dortavel.otex.d.NotificationHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;

import org.json.JSONObject;

public class BatteryDataLoggerService extends Service implements BatteryCallback {

  /**
   * Each reading as its JSON object, which does not override equals, so every reading is kept even
   * when its values repeat an earlier one.
   */
  public HashSet<Object> collectedData = new HashSet<>();
  /**
   * Also marks the first start: it is null until the first onStartCommand, so the channel, the
   * foreground notification and the first posted read happen once per service instance.
   */
  public NotificationManager notificationManager;
  public Looper looper;
  public LogHandler handler;
  /**
   * Logging time in milliseconds, read from the "Battery_Duration" extra; every start command
   * schedules its own stop after this long.
   */
  public long duration;
  /**
   * Latest reading, passed to the notification builder so the notification can show it; null until
   * the first result arrives.
   */
  public BatteryStatusResult prevBatteryResult;

  public BatteryChangedReceiver batteryReceiver = new BatteryChangedReceiver();

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onCreate() {
    super.onCreate();
    // Messages sent to handler are handled on this background thread, not on the main thread.
    HandlerThread handlerThread =
        new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();

    // Get the HandlerThread's Looper and use it for our Handler
    looper = handlerThread.getLooper();
    handler = new LogHandler(looper);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    stopSelf();
    unregisterReceiver(batteryReceiver);
    // quitSafely lets messages that are already due run before the looper stops.
    looper.quitSafely();
    ArrayMap<String, Object> result = new ArrayMap<>();
    result.put("battery_test_data", collectedData);
    result.put("type", "batteryLong");
    // The set of reading objects is wrapped as a JSON array under "battery_test_data", beside the
    // "type" tag.
    String json = new JSONObject(result).toString();

    FileOutputStream outputStream;

    try {
      // MODE_PRIVATE without append replaces the whole file, so "Log_" holds only the run that
      // ended last.
      outputStream = openFileOutput("Log_", Context.MODE_PRIVATE);
      OutputStreamWriter writer = new OutputStreamWriter(outputStream);

      writer.write(json);
      writer.close();
      outputStream.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    File externalRootDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    // The current time in milliseconds in the name gives each run its own copy instead of
    // replacing the last one.
    File copyFile = new File(externalRootDir, "Log_" + System.currentTimeMillis());
    if (!copyFile.exists()) {
      try {
        copyFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    FileOutputStream copyStream;
    try {
      copyStream = new FileOutputStream(copyFile);
      OutputStreamWriter writer = new OutputStreamWriter(copyStream);
      writer.write(json);
      writer.close();
      copyStream.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A receiver registered for this sticky broadcast gets the current battery state right away,
    // so a reading follows soon after start even when nothing changes.
    registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // If the extra is missing the duration is 0, so the stop below is posted with no delay. So is
    // a sticky restart, which brings a null intent.
    duration = intent != null ? intent.getLongExtra("Battery_Duration", 0L) : 0L;

    if (notificationManager == null) {
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      NotificationHelper.createNotificationChannel(this);
      startForeground(1433,
          buildNotification("Battery test"));
      // startId travels in arg1, but handleLogRequest does not use it; the message only triggers
      // one read on the background looper.
      Message msg = handler.obtainMessage();
      msg.arg1 = startId;
      handler.sendMessage(msg);
    }

    // A Handler made with no looper uses the calling thread's looper, so stopSelf runs on the main
    // thread duration ms later; with a duration of 0 it runs as soon as the main thread is free.
    new Handler().postDelayed(this::stopSelf, duration);

    return START_STICKY;
  }

  /**
   * AsyncTask calls onPostExecute on the main thread, so this runs there; prevBatteryResult is set
   * first so the rebuilt notification shows this reading.
   */
  @Override public void onBatteryInfo(BatteryStatusResult result) {
    prevBatteryResult = result;
    Notification notification = buildNotification("");
    if (notificationManager != null) {
      notificationManager.notify(1433, notification);
    }
    if (collectedData != null) {
      collectedData.add(result.toJson());
      System.out.println(result.toString());
    }
  }

  public final class LogHandler extends Handler {
    public LogHandler(Looper looper) {
      super(looper);
    }

    @Override public void handleMessage(Message msg) {
      handleLogRequest(msg.arg1);
    }
  }

  public final void handleLogRequest(int startId) {
    loadBatteryStatus(this);
  }

  public final void loadBatteryStatus(Context context) {
    // Every call starts a new task; each reads the last sticky broadcast, not the intent that
    // triggered the call.
    new BatteryInfoTask(context, this).execute();
  }

  public final Notification buildNotification(String content) {
    return NotificationHelper.buildNotification(this, content,
        R.drawable.ic_battery, prevBatteryResult);
  }

  public class BatteryChangedReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
      Log.v("BatteryChangedReceiver","receive broadcast");
      // The service, not the receiver's context, is passed so that it serves as both the task's
      // context and its callback.
      loadBatteryStatus(BatteryDataLoggerService.this);
    }
  }
}
