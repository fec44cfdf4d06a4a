/*
 * Static readers with no shared state. Each queries one source, such as Build fields, system
 * services, files under /proc and /sys, or reflection. Most fall back to a default value instead
 * of throwing. Readers that need a permission check it through PermissionChecker first and also
 * catch SecurityException from the call itself. File readers go through readLines, which returns
 * an empty list on any error, so their parsers just find no match.
 */
package in.dortavel.udid_core.device;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the values DeviceInfoCollector stores, each from the device itself. A value that cannot be
 * read (no permission, no hardware) comes back null, empty, 0 or "NA".
 */
public class DeviceUtils {

    /**
     * 1024^3 as a double, so dividing byte counts by it gives fractional binary gigabytes; the int
     * product 1073741824 still fits before widening.
     */
    public static final double GB = 1024 * 1024 * 1024;

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBuildId() {
        return Build.ID;
    }

    public static String getProductName() {
        return Build.MODEL;
    }

    public static String getBrandName() {
        return Build.BRAND;
    }

    public static String getUserAgent() {
        // The JVM's http.agent property, which is null when unset.
        return System.getProperty("http.agent");
    }

    public static String getOs() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Name of the running API level in Build.VERSION_CODES, e.g. "VANILLA_ICE_CREAM".
     */
    public static String getOsName() {
        // getInt(null) reads each static field; a field that cannot be read as an int is skipped,
        // and the first match in reflection order wins.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT)
                    return field.getName();
            } catch (Exception ignored) {
            }
        }
        // When no constant matches, the level number is returned as text, for example "36".
        return "" + Build.VERSION.SDK_INT;
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * IMEI of every SIM slot; empty without READ_PHONE_STATE (or when the system withholds them).
     * A null telephonyManager takes the context's.
     */
    public static ArrayList<String> getDeviceIds(Context context, TelephonyManager telephonyManager) {
        ArrayList<String> ids = new ArrayList<>();
        // Without READ_PHONE_STATE the empty list comes back before any telephony call.
        if (!PermissionChecker.hasPermission(context, Manifest.permission.READ_PHONE_STATE))
            return ids;
        if (telephonyManager == null)
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The try wraps the whole loop, so a SecurityException stops it and keeps the ids found so
        // far.
        try {
            // The slot count is read from Android 6 on; before that, one slot is assumed.
            int slots = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? telephonyManager.getPhoneCount() : 1;
            for (int slot = 0; slot < slots; slot++) {
                // Android 8 and later read getImei per slot, 6 and 7 read getDeviceId per slot,
                // and older releases read the single getDeviceId.
                String id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephonyManager.getImei(slot)
                        : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? telephonyManager.getDeviceId(slot) : telephonyManager.getDeviceId();
                // Empty ids and repeats are dropped, so the list can be shorter than the slot
                // count.
                if (!TextUtils.isEmpty(id) && !ids.contains(id))
                    ids.add(id);
            }
        } catch (SecurityException ignored) {
        }
        return ids;
    }

    public static String formatDeviceIds(List<String> ids) {
        // Comma-joined with no spaces; an empty list gives an empty string.
        return TextUtils.join(",", ids);
    }

    /**
     * The su binary found, "test-keys" for a test-signed build, or "NA".
     */
    public static String getRootedString() {
        // Checked in order, and the first path that exists is the result.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists())
                return path;
        }
        // Build.TAGS can be null, hence the null check.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return "test-keys";
        return "NA";
    }

    /**
     * The first emulator sign found in the build or the network operator, or "NA".
     */
    public static String getEmulatedString(Context context) {
        // Checks go from fingerprint to hardware to model to operator name, and the first hit's
        // value is returned.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator"))
            return Build.FINGERPRINT;
        if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu"))
            return Build.HARDWARE;
        if (Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for"))
            return Build.MODEL;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager skips this last check.
        if (telephonyManager != null && "Android".equals(telephonyManager.getNetworkOperatorName()))
            return "Android";
        return "NA";
    }

    /**
     * Total memory in GB, from the MemTotal line (kB) of /proc/meminfo; 0 when unreadable.
     */
    public static double getRam() {
        for (String line : readLines("/proc/meminfo")) {
            // The value is in kB: "MemTotal: 3891836 kB" strips to 3891836, times 1024 gives
            // bytes, and dividing by GB gives about 3.71.
            if (line.startsWith("MemTotal:"))
                return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024 / GB;
        }
        return 0;
    }

    /**
     * Total internal storage in GB.
     */
    public static double getStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Counts the whole data partition, not the free space.
        return statFs.getTotalBytes() / GB;
    }

    /**
     * The "model name" or "Processor" line of /proc/cpuinfo, else the main ABI.
     */
    public static String getProcessor() {
        for (String line : readLines("/proc/cpuinfo")) {
            // The first line starting with either key wins, and the text after its first colon
            // comes back trimmed.
            if (line.startsWith("model name") || line.startsWith("Processor"))
                return line.substring(line.indexOf(':') + 1).trim();
        }
        // Used when neither line exists or the file cannot be read.
        return Build.SUPPORTED_ABIS[0];
    }

    public static int getCoreCount() {
        // Processors available to the runtime now, which can be fewer than the cores present.
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getChipset() {
        // SOC_MODEL exists from Android 12; before that, the hardware name is returned instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE;
    }

    /**
     * Cores listed in /proc/cpuinfo.
     */
    public static int getProcessorCoreCpu() {
        int count = 0;
        for (String line : readLines("/proc/cpuinfo")) {
            // The pattern must match the whole line, such as "processor : 3"; "Processor" with a
            // capital P does not count.
            if (line.matches("processor\\s*:.*"))
                count++;
        }
        return count;
    }

    /**
     * Cores listed under /sys/devices/system/cpu.
     */
    public static int getProcessorCoreSys() {
        File[] cpus = new File("/sys/devices/system/cpu").listFiles();
        int count = 0;
        for (int i = 0; cpus != null && i < cpus.length; i++) {
            // Only cpu plus digits counts, so cpufreq and cpuidle are skipped; cpu0 to cpu7 gives
            // 8, and an unreadable directory gives 0.
            if (cpus[i].getName().matches("cpu[0-9]+"))
                count++;
        }
        return count;
    }

    /**
     * Width then height of the whole display, in pixels.
     */
    public static ArrayList<Integer> getScreenDimensions(Context context) {
        // getRealMetrics includes the system bars in the size.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        ArrayList<Integer> dimensions = new ArrayList<>();
        // Fixed order: index 0 is the width and index 1 the height, both in the current
        // orientation.
        dimensions.add(metrics.widthPixels);
        dimensions.add(metrics.heightPixels);
        return dimensions;
    }

    /**
     * The latest last-known location of any enabled provider; null without a location permission.
     */
    public static Location getLocation(Context context) {
        // Either the fine or the coarse permission is enough to go on.
        if (!PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
            return null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are asked, and the newest fix wins; a fix from 10 seconds ago
            // beats one from a minute ago.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException ignored) {
        }
        // null when no provider holds a last-known fix.
        return best;
    }

    /**
     * First non-loopback address of the network interfaces (IPv4 or IPv6), or "".
     */
    public static String getIpAddress(boolean useIPv4) {
        // Any failure, or no matching address, ends in the empty string.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // useIPv4 true takes IPv4 addresses and false takes IPv6 ones; the first match
                    // is returned.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String host = address.getHostAddress();
                        // IPv6 text can end in a zone after %, so "fe80::1%wlan0" becomes
                        // "fe80::1".
                        return useIPv4 ? host : host.split("%")[0];
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Sensor pixel count of each camera facing the given camera2 LENS_FACING_* way.
     */
    public static List<Long> getCameraResolutionList(int facing, Context context) {
        List<Long> pixels = new ArrayList<>();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Any exception ends the scan and keeps the counts gathered so far.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Size size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                // Cameras missing either value are skipped; a 4000x3000 sensor adds 12000000, and
                // the long cast keeps larger products from overflowing int.
                if (lensFacing != null && lensFacing == facing && size != null)
                    pixels.add((long) size.getWidth() * size.getHeight());
            }
        } catch (Exception ignored) {
        }
        return pixels;
    }

    /**
     * Full charge in mAh from the charge counter and the charge level; 0 when either is unknown.
     */
    public static int getBatteryCapacity(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // The counter is in microampere-hours and the capacity property is a percentage.
        int chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        int level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (chargeCounter <= 0 || level <= 0)
            return 0;
        // Divides by 1000 for mAh, then scales from the current percent to 100; 2000000 at 50
        // percent gives 2000 * 100 / 50 = 4000 mAh.
        return (int) (chargeCounter / 1000L * 100 / level);
    }

    /**
     * Design capacity in mAh from the system power profile; 0 when it cannot be read.
     */
    public static int getDefaultBatteryCapacity(Context context) {
        try {
            // Reflection on a platform class; any failure returns 0.
            Object powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(context);
            // The method returns a boxed Double, which is unboxed and truncated to whole mAh, so
            // 4500.7 becomes 4500.
            return (int) (double) (Double) powerProfile.getClass().getMethod("getBatteryCapacity").invoke(powerProfile);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        // try-with-resources closes the reader; any error returns the lines read so far, often
        // none.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                lines.add(line);
        } catch (Exception ignored) {
        }
        return lines;
    }
}
