/*
 * Sets up the low-importance channel for the battery logger and builds its ongoing notification,
 * whose text is either the given content or the last battery reading. createNotificationChannel
 * must have run before the notification is posted on Android 8 and later.
 */
package in.dortavel.otex.d;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.service.BatteryStatus;
import in.dortavel.otex.diagnose.service.BatteryStatusResult;

/**
 * The notification channel and the ongoing notification of the battery logger service.
 */
public class NotificationHelper {

    public static final String CHANNEL_ID = "otex_battery_log";

    /**
     * Creates the channel the notification is posted on. Channels exist only from Android 8.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed, so this may run on every
            // start.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.otex_battery_channel), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * An ongoing notification showing the last reading, or the content text before the first one.
     */
    public static Notification buildNotification(Context context, String content, @DrawableRes int smallIcon,
                                                 @Nullable BatteryStatusResult last) {
        String text = content;
        if (last != null) {
            BatteryStatus status = last.getStatus();
            // The temperature is divided by 10, e.g. a reading of 315 is shown as 31.5.
            text = context.getString(R.string.otex_battery_reading, status.getLevel(), status.getScale(),
                    status.getTemperature() / 10f);
        }
        // Ongoing, so the user cannot swipe it away while the service runs.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(context.getString(R.string.otex_battery_channel))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
