/*
 * Checks UDIDCore's OTP codes, made from a secret, a clock offset and a 30 s step, and the
 * OTPManager observer that reports codes and countdown ticks on the main looper. It also checks
 * the OTP activity and fragment with their sync button, and DeviceInfo read from Robolectric's
 * shadows. midStep keeps one-second ticks clear of a step boundary. The server listener counts
 * sync requests and keeps the time it gave, which codeAtServerTime turns back into the expected
 * code.
 */
package in.dortavel.udid_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import in.dortavel.udid_core.fragment.OtpManagerFragment;
import in.dortavel.udid_core.model.DeviceInfo;
import in.dortavel.udid_core.otp.OTPManager;
import in.dortavel.udid_core.otp.OtpGeneratorActivity;
import in.dortavel.udid_core.otp.TimeDifferenceStore;
import in.dortavel.udid_core.otp.TimeSyncRequestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UDIDCoreTest {
    static final String SECRET = "JBFHX9CSUMMI2IFV";
    final Application context = RuntimeEnvironment.getApplication();
    final UDIDCore core = UDIDCore.getInstance();
    /**
     * requests counts calls made to the server listener, and serverTime keeps the last time it
     * returned.
     */
    int requests;
    long serverTime;
    /** Answers each sync request with a server time (epoch seconds) 15 s into the next 30-s step. */
    final TimeSyncRequestListener server = callback -> {
        requests++;
        // Example: at 1000007 s, 1000007 / 30 = 33333, plus 1 is 33334, times 30 is 1000020, plus
        // 15 is 1000035, which is 28 s ahead and a step later than the device clock, so a sync
        // changes the code.
        serverTime = (System.currentTimeMillis() / 1000 / 30 + 1) * 30 + 15;
        callback.onSuccess(serverTime);
    };

    /** Offset putting the device clock 15 s into its current 30-s step. */
    static long midStep() {
        // Example: at 1000007 s the remainder is 17, so the offset is -2 and the shifted clock
        // reads 1000005, which is 15 s past 999990.
        return 15 - System.currentTimeMillis() / 1000 % 30;
    }

    int codeAtServerTime() throws Exception {
        // The offset that makes the device clock read serverTime, which is the difference a sync
        // should store, gives the code expected after syncing.
        return core.getOtp(SECRET, serverTime - System.currentTimeMillis() / 1000, 30);
    }

    static void tick() {
        // One second of main-looper time, which is one countdown tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void otpObserverReportsCodesAndSyncsWithServerTime() throws Exception {
        List<Integer> codes = new ArrayList<>();
        List<Long> ticks = new ArrayList<>();
        long offset = midStep();
        OTPManager manager = core.addOtpObserver(context, SECRET, offset, 30, new OTPManager.OtpManagerCallback() {
            public void onError(String message) {}
            public void onOtpGenerated(int otp) { codes.add(otp); }
            public void onTick(long tick) { ticks.add(tick); }
            public void connectedToInternet() {}
            public void disconnectedToInternet() {}
        }, server);
        // After onResume and two ticks the countdown reads 30, 29, 28 with one code reported, so
        // the first tick comes at resume and the code is not remade within its step.
        manager.onResume();
        tick();
        tick();
        assertEquals(Collections.singletonList(core.getOtp(SECRET, offset, 30)), codes);
        assertEquals(Arrays.asList(30L, 29L, 28L), ticks);

        // A sync must ask the listener once, and the next code reported must be the one for the
        // server's time.
        manager.onSyncButtonClicked();
        tick();
        assertEquals(1, requests);
        assertEquals(codeAtServerTime(), (int) codes.get(codes.size() - 1));

        // A reconnect asks for the server time again.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("ss", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, requests);
        manager.onDestroy();
    }

    @Test
    public void presentOtpShowsCodeAndSyncsNow() throws Exception {
        TimeDifferenceStore.getInstance().putTimeDiference(0);
        // presentOtp only asks to start OtpGeneratorActivity; the intent is taken from the shadow
        // and built into a real activity.
        core.presentOtp(context, SECRET, 30, 6, server);
        Intent started = shadowOf(context).getNextStartedActivity();
        OtpGeneratorActivity activity = Robolectric.buildActivity(OtpGeneratorActivity.class, started).setup().get();
        TextView otp = activity.findViewById(R.id.tv_otp);
        tick();
        // With a zero stored difference, the screen shows the prompt text rather than a code until
        // a sync has been made.
        assertEquals(context.getString(R.string.msg_generate_otp), otp.getText().toString());

        activity.findViewById(R.id.syncNowBtn).performClick();
        tick();
        assertEquals(1, requests);
        assertEquals(String.valueOf(codeAtServerTime()), otp.getText().toString());
        // Right after the sync the timer text reads 30.
        assertEquals("OTP expire in : 30", ((TextView) activity.findViewById(R.id.tv_timer)).getText().toString());
    }

    @Test
    public void badSecretAndMissingSyncListenerAreNoCrashNorCode() {
        List<String> errors = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        // The secret 1 is not valid Base32, so the failure comes through onError and no code is
        // reported, with nothing thrown.
        OTPManager manager = core.addOtpObserver(context, "1", 0, 30, new OTPManager.OtpManagerCallback() {
            public void onError(String message) { errors.add(message); }
            public void onOtpGenerated(int otp) { codes.add(otp); }
            public void onTick(long tick) {}
            public void connectedToInternet() {}
            public void disconnectedToInternet() {}
        }, server);
        manager.onResume();
        tick();
        assertTrue(errors.contains("Not a Base32 secret"));
        assertTrue(codes.isEmpty());
        manager.onDestroy();

        // A reconnect on the OTP screen with no sync listener set only shows the sync button.
        core.listener = null;
        OtpGeneratorActivity activity = Robolectric.buildActivity(OtpGeneratorActivity.class).setup().get();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("ss", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.syncNowBtn).getVisibility());
    }

    @Test
    public void otpFragmentShowsCodeAndSyncsNow() throws Exception {
        // The server listener is set on the core before the fragment is added, since the
        // fragment's sync button goes through it.
        core.listener = server;
        long offset = midStep();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, OtpManagerFragment.newInstance(SECRET, offset, 30)).commitNow();
        tick();
        assertEquals(String.valueOf(core.getOtp(SECRET, offset, 30)), ((TextView) host.findViewById(R.id.tv_otp)).getText().toString());

        host.findViewById(R.id.syncNowBtn).performClick();
        // No idle is needed, as the click reaches the listener synchronously.
        assertEquals(1, requests);
    }

    @Test
    public void deviceInfoComesFromTheDevice() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // A back camera of 4000 by 3000 pixels must appear in the back-camera list as 12000000.
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // A charge counter of 2000000 µAh at 50 percent capacity gives 4000000 µAh when full,
        // expected as a battery capacity of 4000.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);

        DeviceInfo info = core.getDeviceInfo(context);
        assertEquals(Build.MANUFACTURER, info.getManufacturer());
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, info.getScrenWidth());
        assertEquals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), info.getAndroidId());
        assertEquals(Collections.singletonList(12_000_000L), info.getBackCamPixelList());
        // No front camera was added, so that list is empty.
        assertTrue(info.getFrontCamPixelList().isEmpty());
        assertEquals(4000, info.getBatteryCapacity());
        assertNull(info.getImei()); // no READ_PHONE_STATE
    }

    @Test
    public void codesFollowTimeStepOffsetAndValidation() throws Exception {
        long now = System.currentTimeMillis() / 1000, mid = midStep();
        // RFC 6238 SHA1 vector: secret "12345678901234567890" (Base32 below), T = 45 s -> 94287082.
        assertEquals(287082, core.getOtp("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 45 - now, 30));
        // mid places the device clock 15 s into a step, so moving the offset by 10 s either way
        // stays in that step and keeps the code, while 30 s moves to the next step and changes it.
        int code = core.getOtp(SECRET, mid, 30);
        assertEquals(code, core.getOtp(SECRET, mid - 10, 30));
        assertEquals(code, core.getOtp(SECRET, mid + 10, 30));
        assertNotEquals(code, core.getOtp(SECRET, mid + 30, 30));
        // validateOtp accepts the code for the same secret, offset and step, and rejects that code
        // plus one.
        assertTrue(core.validateOtp(code, SECRET, mid, 30));
        assertFalse(core.validateOtp(code + 1, SECRET, mid, 30));
    }
}
