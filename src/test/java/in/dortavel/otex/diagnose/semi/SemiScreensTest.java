/*
 * Runs each semi-automatic diagnosis screen inside a Robolectric activity and checks the
 * KeyValuePair it leaves in qc.results. start() builds an OTExConfig from a JSON test list,
 * launches the QcSplitManager tagged "semi", presses Start and idles the main looper so the first
 * screen is showing. screen() reaches the screen currently shown through the ExchangeManager in
 * diagnose_container. The tests then feed it broadcasts, key events, sensor events, audio devices,
 * media players or a camera torch through the shadows. Sensors, lenses, audio devices and the
 * media-player hooks are put in place before start() so they already exist when the first screen
 * opens.
 */
package in.dortavel.otex.diagnose.semi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import in.dortavel.otex.ExchangeManager;
import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.OTEx;
import in.dortavel.otex.OTExConfig;
import in.dortavel.otex.QcSplitManagerTest;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.flash.CameraFacing;
import in.dortavel.otex.diagnose.semi.flash.CameraTorch;
import in.dortavel.otex.diagnose.semi.flash.VibrationDiagnoseFragment;
import in.dortavel.otex.fragment.QcSplitManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * Each semi-automatic screen run as QcSplitManager runs it: the test list in, the screen's pair
 * out in upDateResultMap, the device part driven through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class SemiScreensTest {

    /** The runner's test host, also told of home presses as the app's MainActivity is. */
    public static class Host extends QcSplitManagerTest.Host implements ButtonDiagnoseFragment.OnButtonPressedListener {
        /**
         * Counts onHomePressed calls; one homekey broadcast must raise it to exactly 1.
         */
        int homePresses;

        public void onHomePressed() {
            homePresses++;
        }

        /**
         * Left empty: the listener interface needs it, and no test counts recent-app presses on
         * the host.
         */
        public void onRecentAppsPressed() {
        }
    }

    /**
     * Kept index-aligned with DIGITS, so a clip's position picks the button to tap: R.raw.three
     * sits at index 2, which maps to button_speaker_count_3.
     */
    private static final List<Integer> CLIPS = Arrays.asList(R.raw.one, R.raw.two, R.raw.three, R.raw.four,
            R.raw.five, R.raw.six, R.raw.seven, R.raw.eight);
    private static final int[] DIGITS = {R.id.button_speaker_count_1, R.id.button_speaker_count_2,
            R.id.button_speaker_count_3, R.id.button_speaker_count_4, R.id.button_speaker_count_5,
            R.id.button_speaker_count_6, R.id.button_speaker_count_7, R.id.button_speaker_count_8};

    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up activity in
     * the resumed state.
     */
    private final ActivityController<Host> activity = Robolectric.buildActivity(Host.class).setup();
    private final Host host = activity.get();
    /**
     * The same headset instance is added and removed by plug(), so a removal matches the device
     * that was added.
     */
    private final AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder()
            .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
    /**
     * Set by start(); it stays null until a test has called it.
     */
    private QcSplitManager qc;

    private static void idle() {
        // Runs only the tasks due now and leaves the looper clock where it is; delayed posts need
        // runFor.
        shadowOf(getMainLooper()).idle();
    }

    private static void runFor(int millis) {
        // Moves the looper clock forward so delayed work, such as the one-second finish delay,
        // gets run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A test of the list: 4 s to run, 1 s to finish, Next shown, in the automatic category. */
    private static String test(String tid, String extra) {
        // For example, test("speaker", "{\"sc\":7}") yields
        // {"tid":"speaker",...,"tcg":["Automatic"],"ed":{"sc":7}}, while an empty extra leaves out
        // the "ed" field altogether.
        return "{\"tid\":\"" + tid + "\",\"tt\":\"T\",\"td\":4,\"trd\":1,\"epb\":1,\"tcg\":[\"Automatic\"]"
                + (extra.isEmpty() ? "" : ",\"ed\":" + extra) + "}";
    }

    /** Shows the diagnosis screen for these tests and presses Start. */
    private void start(String... tests) throws Exception {
        // The config hosts the split in the activity's content view; the "semi" tag is what lets
        // the fragment be found again afterwards.
        OTEx.getInstance().launchQcSplit(new OTExConfig.Builder().setFragmentTag("semi")
                        .setQcMode(QcSplitManager.QcMode.AUTO)
                        .setDiagnoseData("{\"tl\":[" + String.join(",", tests) + "]}")
                        .setRegistrationData("{\"pinCode\":1}").setDerFileName(OTEx.DERFileName.OTEX).build(),
                host.findViewById(android.R.id.content), host.getSupportFragmentManager(), host);
        // The launch commits a fragment transaction, and findFragmentByTag only sees the fragment
        // once the looper has run that commit.
        idle();
        qc = (QcSplitManager) host.getSupportFragmentManager().findFragmentByTag("semi");
        // Start must be pressed before any screen exists, since screen() and click() read the
        // current screen.
        qc.startButton.performClick();
        idle();
    }

    private DiagnoseFragment screen() {
        // current changes whenever Next moves on, so callers ask again after each step rather than
        // keeping the fragment.
        return ((ExchangeManager) qc.getChildFragmentManager().findFragmentById(R.id.diagnose_container)).current;
    }

    private void click(int id) {
        // Looks the id up only in the current screen's view, so only controls on the screen
        // showing can be clicked.
        screen().getView().findViewById(id).performClick();
        idle();
    }

    /** The pair handed to upDateResultMap under key, as "value passed". */
    private String result(String key) {
        // Gives back null when no result is stored yet, which would throw below; tests check
        // isEmpty or containsKey before a result can exist.
        KeyValuePair pair = qc.results.get(key);
        // A missing device, for example, reads "4003 false".
        return pair.getValue() + " " + pair.isEnabled();
    }

    private void broadcast(Intent intent) {
        host.sendBroadcast(intent);
        idle();
    }

    private void key(int keyCode) {
        // Goes through the decor view, so the key reaches whatever Window.Callback is set at that
        // moment, including one a screen put in.
        host.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Registering with the SensorManager shadow is what lets the screen find a sensor of this
        // type.
        shadowOf(host.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    private void sense(Sensor sensor, float... values) {
        // Delivered to every listener registered for this sensor, then the looper is idled so any
        // posted work runs.
        shadowOf(host.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        idle();
    }

    /** Every clip is 0.3 s long; the players made, in order. */
    private static List<ShadowMediaPlayer> players() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every clip is given a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Must be in place before the screen makes its players, or they go uncounted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** Taps the digit of each clip played, in order. */
    private void tapDigitsHeard(List<ShadowMediaPlayer> players) {
        for (ShadowMediaPlayer clip : players) {
            // Maps each clip's resource back to its digit button through the aligned CLIPS and
            // DIGITS lists.
            click(DIGITS[CLIPS.indexOf(clip.getSourceResId())]);
        }
    }

    /** The device's one camera, "0", facing that way, with or without a flash. */
    private void lens(int facing, boolean flash) {
        CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(lens).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(lens).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // Registered as the only camera, id "0", which is the id the torch test reads back.
        shadowOf(host.getSystemService(CameraManager.class)).addCamera("0", lens);
    }

    /** A wired headset with a microphone is plugged in or out, and the audio service says so. */
    private void plug(boolean in) {
        ShadowAudioManager audio = shadowOf(host.getSystemService(AudioManager.class));
        if (in) {
            // The input side is added without notifying audio device callbacks and the output side
            // with notifying, so each plug change fires the callbacks once.
            audio.addInputDevice(headset, false);
            audio.addOutputDevice(headset, true);
        } else {
            audio.removeInputDevice(headset, false);
            audio.removeOutputDevice(headset, true);
        }
        idle();
    }

    @Test
    public void homeButtonPassesOnTheHomeKey() throws Exception {
        start(test("button_home", ""));
        // The reason extra "homekey" marks this close-system-dialogs broadcast as a home press.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals("1 true", result("hb"));
        assertEquals(1, host.homePresses);
    }

    @Test
    public void recentButtonPassesOnTheRecentAppsKey() throws Exception {
        start(test("button_recent_apps", ""));
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // The recentapps reason is sent after a homekey one, and the pass is still read under
        // "rb".
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertEquals("1 true", result("rb"));
    }

    @Test
    public void backButtonPassesOnTheBackKey() throws Exception {
        start(test("button_back", ""));
        key(KeyEvent.KEYCODE_BACK);
        // The 1.5 s cover the one-second finish delay, after which the result is stored.
        runFor(1500);
        assertEquals("1 true", result("bb"));
    }

    @Test
    public void powerButtonPassesOnScreenOffThenOn() throws Exception {
        start(test("power_button", ""));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A screen-on event alone leaves no result; only an off followed by an on passes.
        assertTrue(qc.results.isEmpty());
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("1 true", result("pb"));
    }

    @Test
    public void powerButtonPassesOnceAfterItsViewIsRebuilt() throws Exception {
        start(test("power_button", ""));
        DiagnoseFragment power = screen();
        power.getFragmentManager().beginTransaction().detach(power).commitNow();
        // Detaching and attaching rebuilds the screen's view, and the power broadcasts that follow
        // must still give one pass.
        power.getFragmentManager().beginTransaction().attach(power).commitNow();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("1 true", result("pb"));
    }

    @Test
    public void buttonScreensLeftUnpressedKeepNoReceiver() throws Exception {
        start(test("button_home", ""), test("button_recent_apps", ""), test("power_button", ""));
        click(R.id.nextButton);
        click(R.id.nextButton);
        click(R.id.nextButton);
        // Every Next stores a result, so all three keys (hb, rb, pb) are present.
        assertEquals(3, qc.results.size());
        // None of the receivers still registered comes from the semi package once the three
        // screens are done.
        assertFalse(shadowOf(host.getApplication()).getRegisteredReceivers().toString().contains(".semi."));
    }

    @Test
    public void accelerometerPassesAShake() throws Exception {
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        start(test("sensor_accelerometer", "{\"sth\":2.7}"));
        // Shakes in the first 200 ms are ignored.
        Thread.sleep(250);
        // A resting reading of 9.8 on one axis leaves no result; the strong two-axis reading next
        // passes with sth 2.7.
        sense(accelerometer, 0f, 9.8f, 0f);
        assertFalse(qc.results.containsKey("sacc"));
        sense(accelerometer, 20f, 20f, 0f);
        runFor(1500);
        assertEquals("1 true", result("sacc"));
    }

    @Test
    public void gyroscopePassesARotationAboutEveryAxis() throws Exception {
        Sensor gyroscope = sensor(Sensor.TYPE_GYROSCOPE);
        start(test("sensor_gyroscope", "{\"sgd\":1}"));
        // The first event turns about all three axes and the second about z again, and with sgd 1
        // this passes.
        sense(gyroscope, 2.5f, 2.5f, -3f);
        sense(gyroscope, 0f, 0f, 2.5f);
        runFor(1500);
        assertEquals("1 true", result("sg"));
    }

    @Test
    public void proximityPassesACoverAndUncoverAfterStart() throws Exception {
        Sensor proximity = sensor(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        start(test("proximity_sensor", ""));
        click(R.id.diagnoseActionButton);
        // With a maximum range of 5, a reading of 5 is far and 0 is near: far, near, then far
        // again.
        sense(proximity, 5f);
        sense(proximity, 0f);
        sense(proximity, 5f);
        runFor(1500);
        assertEquals("1 true", result("ps"));
    }

    @Test
    public void chargerPassesWhenPluggedIntoUsb() throws Exception {
        start(test("charging", ""));
        // A plugged value of 0 means no charger, so the USB broadcast after it is what passes.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        runFor(1500);
        assertEquals("1 true", result("bp"));
    }

    @Test
    public void liveCallPassesACallFromTheTypedNumber() throws Exception {
        start(test("live_call", ""));
        click(R.id.diagnoseActionButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.et_mob_num_again);
        // Five digits keep the dialog open with its error.
        number.setText("98765");
        // button1 is the dialog's positive button; with five digits the dialog stays open.
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(dialog.isShowing());
        number.setText("9876543210");
        dialog.findViewById(android.R.id.button1).performClick();
        // The phone-state broadcast carries the same ten digits typed into the dialog.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "9876543210"));
        // Next here keeps the stored pass instead of replacing it with a skip code.
        click(R.id.nextButton);
        assertEquals("1 true", result("lc"));
    }

    @Test
    public void volumePassesBothVolumeKeys() throws Exception {
        start(test("volume", ""));
        key(KeyEvent.KEYCODE_VOLUME_UP);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        runFor(1500);
        assertEquals("1 true", result("vb"));
    }

    @Test
    public void volumeScreenGivesTheKeysBackAfterAHeadset() throws Exception {
        // Taken before start() so the callback the app had can be compared once the volume screens
        // are done.
        Window.Callback window = host.getWindow().getCallback();
        start(test("volume", ""), test("volume", ""));
        // The headset comes, goes and comes back while the first screen listens.
        plug(true);
        plug(false);
        plug(true);
        click(R.id.nextButton);
        assertSame(window, host.getWindow().getCallback());
        // The second screen opens with the headset in, so it never takes the keys.
        click(R.id.nextButton);
        assertSame(window, host.getWindow().getCallback());
    }

    @Test
    public void earphonePassesTheDigitsHeard() throws Exception {
        AudioDeviceInfo earphone = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        // Headphones with no microphone are set as the only output device, and the earphone screen
        // plays through them.
        shadowOf(host.getSystemService(AudioManager.class)).setOutputDevices(Collections.singletonList(earphone));
        List<ShadowMediaPlayer> clips = players();
        start(test("ear_phone", "{\"sa\":100}"));
        click(R.id.diagnoseActionButton);
        runFor(1500);
        // The earphone screen plays three clips; the result value is the ed's sa, 100.
        assertEquals(3, clips.size());
        tapDigitsHeard(clips);
        assertEquals("100 true", result("se"));
    }

    @Test
    public void earphoneStartedOnReturnFromSettingsHasNoCountdown() throws Exception {
        plug(true);
        List<ShadowMediaPlayer> clips = players();
        start(test("ear_phone", "{\"sa\":100}"));
        // Back from the notification policy settings the result comes just before the resume.
        activity.pause();
        // Request code 103 with result 0 is handed over between pause and resume, as on a return
        // from settings.
        screen().onActivityResult(103, 0, null);
        activity.resume();
        // 5 s covers the list's 4 s run and 1 s finish, yet no result appears, so the screen has
        // started no countdown.
        runFor(5000);
        assertTrue(qc.results.isEmpty());
        tapDigitsHeard(clips);
        assertEquals("100 true", result("se"));
    }

    @Test
    public void loudspeakerPassesTheDigitsHeard() throws Exception {
        List<ShadowMediaPlayer> clips = players();
        start(test("speaker", "{\"sc\":7,\"snc\":2}"));
        click(R.id.diagnoseActionButton);
        runFor(1500);
        // With snc 2 only two clips play, and the result value is sc, 7.
        assertEquals(2, clips.size());
        tapDigitsHeard(clips);
        assertEquals("7 true", result("se"));
    }

    @Test
    public void earpiecePassesWhenTheMusicWasHeard() throws Exception {
        AudioManager audio = host.getSystemService(AudioManager.class);
        players();
        start(test("ear_speaker", ""));
        // Opening the screen alone already puts audio in communication mode with the speakerphone
        // off.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        click(R.id.diagnoseActionButton);
        runFor(500);
        // After 500 ms the question dialog is a DialogFragment tagged "stf" on the host's manager;
        // its positive button records the pass.
        DialogFragment question = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("stf");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1 true", result("sr"));
    }

    @Test
    public void backFlashlightPassesTheBlinksCounted() throws Exception {
        lens(CameraCharacteristics.LENS_FACING_BACK, true);
        AtomicInteger flashes = new AtomicInteger();
        host.getSystemService(CameraManager.class).registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                // Counts only switch-on events, so each blink adds one.
                flashes.addAndGet(enabled ? 1 : 0);
            }
        }, null);
        start(test("back_flashlight", "{\"fot\":20,\"foft\":20,\"bc\":1}"));
        click(R.id.diagnoseActionButton);
        // A real sleep, since the blinks run off the main looper; with fot 20, foft 20 and bc 1 a
        // single switch-on is expected.
        Thread.sleep(200);
        assertEquals(1, flashes.get());
        // Taps count 1, matching bc 1.
        click(R.id.button_vibration_count_1);
        assertEquals("1 true", result("fl_b"));
    }

    @Test
    public void flashlightRetryDuringBlinksKeepsTheirCount() throws Exception {
        lens(CameraCharacteristics.LENS_FACING_BACK, true);
        start(test("back_flashlight", "{\"fot\":500,\"foft\":0,\"bc\":3}"));
        click(R.id.diagnoseActionButton);
        VibrationDiagnoseFragment flash = (VibrationDiagnoseFragment) screen();
        // Polls for up to 200 × 10 ms = 2 s until the blinking has started.
        for (int i = 0; i < 200 && !flash.flashDiagnoser.isRunning(); i++) {
            Thread.sleep(10);
        }
        int count = flash.expectedCount;
        // While the torch blinks, Retry only stops it.
        for (int i = 0; i < 8; i++) {
            click(R.id.diagnoseActionButton);
            // Retry while blinking stops the torch but keeps the count the user must enter.
            assertEquals(count, flash.expectedCount);
        }
        Thread.sleep(500);
    }

    @Test
    public void torchIsOffWhenItsThreadIsInterrupted() throws Exception {
        lens(CameraCharacteristics.LENS_FACING_BACK, true);
        CameraTorch torch = new CameraTorch(host, CameraFacing.CAMERA_BACK);
        // blink blocks on its own thread here, so interrupt and join can end it at once.
        Thread blink = new Thread(() -> torch.blink(1, 1000, 0));
        blink.start();
        blink.interrupt();
        blink.join();
        // Even when cut off, the torch of camera "0" is left off.
        assertFalse(shadowOf(host.getSystemService(CameraManager.class)).getTorchMode("0"));
    }

    @Test
    public void backFlashlightWithOnlyAFrontLensReports4003() throws Exception {
        lens(CameraCharacteristics.LENS_FACING_FRONT, true);
        start(test("back_flashlight", "{}"));
        click(R.id.diagnoseActionButton);
        // A front lens with a flash does not count for the back flashlight, which stores 4003
        // false.
        assertEquals("4003 false", result("fl_b"));
    }

    @Test
    public void missingHardwareReports4003() throws Exception {
        lens(CameraCharacteristics.LENS_FACING_BACK, false);
        start(test("sensor_accelerometer", ""), test("sensor_gyroscope", ""), test("back_flashlight", ""));
        // The only press is this one action click, yet all three keys end up holding 4003 false.
        click(R.id.diagnoseActionButton);
        assertEquals("4003 false", result("sacc"));
        assertEquals("4003 false", result("sg"));
        assertEquals("4003 false", result("fl_b"));
    }

    @Test
    public void timeRunningOutReports4005UnderTheScreensOwnKey() throws Exception {
        start(test("power_button", ""), test("charging", ""));
        // Two screens at 4 s run plus 1 s finish each come to 10 s, so both time out with 4005
        // under their own keys.
        runFor(10000);
        assertEquals("4005 false", result("pb"));
        assertEquals("4005 false", result("bp"));
        assertEquals(2, qc.results.size());
    }

    @Test
    public void nextSkipsWith4001() throws Exception {
        start(test("charging", ""), test("front_flashlight", ""));
        click(R.id.nextButton);
        click(R.id.nextButton);
        assertEquals("4001 false", result("bp"));
        assertEquals("4001 false", result("fl_f"));
        // Only "bp" lands in quoteSkipList, although both screens were skipped with 4001.
        assertEquals(Arrays.asList("bp"), qc.quoteSkipList);
    }
}
