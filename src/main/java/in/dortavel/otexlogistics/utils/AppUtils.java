/*
 * Static helpers with no shared state. isOnline checks connectivity through the application
 * context. createBitmap turns a ZXing bit matrix into a bitmap. The last two check for
 * battery-optimisation exemption and ask for it.
 */
package in.dortavel.otexlogistics.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.zxing.common.BitMatrix;

import in.dortavel.otexlogistics.MainApplication;

/**
 * Connectivity, QR bitmap and battery-optimisation helpers.
 */
public class AppUtils {

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Set bits become black pixels, the rest white.
     */
    public static Bitmap createBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // One int per pixel in row-major order; for example, a 300x300 matrix gives 90000 entries.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Index y*width+x matches setPixels with stride width; with width 300, pixel (5,2)
                // is index 605.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Offset 0 and stride width copy the array row by row over the whole bitmap.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * True when the app is already exempt from battery optimisation (always before Android 6).
     */
    public static boolean checKIfIgnoreBatteryOptimizationOn(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as not exempt.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Asks the system to exempt this app from battery optimisation.
     */
    public static void askForWhiteListingOfApplication(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package: URI names this app, so the system prompt is about it.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // No new-task flag is set, so callers should pass an Activity context.
        context.startActivity(intent);
    }
}
