/*
 * Robolectric tests for individual diagnosis screens, each run inside QcSplitManager under the
 * recording Host. start launches a one-category list built by test and presses Start. Hardware is
 * faked through Robolectric shadows: battery broadcast, camera, fingerprint, audio source,
 * telephony and permissions. The main looper is advanced past each screen's run and finish times.
 * result then reads the pair a screen stored in the manager's results as "value enabled", and the
 * reported codes for skip, timeout, denied permission and missing hardware are checked.
 */
package in.dortavel.otex.diagnose;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import in.dortavel.otex.ExchangeManager;
import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.OTEx;
import in.dortavel.otex.OTExConfig;
import in.dortavel.otex.QcSplitManagerTest.Host;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.fragment.CameraDiagnoseFragment;
import in.dortavel.otex.diagnose.fragment.MicDiagnoseFragment;
import in.dortavel.otex.diagnose.fragment.SimDiagnoseFragment;
import in.dortavel.otex.fragment.QcSplitManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * Each test screen run as QcSplitManager runs it: the test list in, the screen's pairs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String TAG = "screens";

    /**
     * A fresh host for every test, since JUnit creates a new instance per test method.
     */
    private final ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
    private final Host host = controller.get();
    private QcSplitManager qc;

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** A test of the list: 4 s to run, 1 s to finish, Next shown, in the automatic category. */
    private static String test(String tid, String extra) {
        // With an empty extra the ed field is left out entirely.
        return "{\"tid\":\"" + tid + "\",\"tt\":\"T\",\"td\":4,\"trd\":1,\"epb\":1,\"tcg\":[\"Automatic\"]"
                + (extra.isEmpty() ? "" : ",\"ed\":" + extra) + "}";
    }

    /** Shows the diagnosis screen for these tests and presses Start. */
    private DiagnoseFragment start(String... tests) throws Exception {
        // Same setup as QcSplitManagerTest's launch, but with this test's tag and the tests given
        // here.
        OTEx.getInstance().launchQcSplit(new OTExConfig.Builder().setFragmentTag(TAG)
                        .setQcMode(QcSplitManager.QcMode.AUTO)
                        .setDiagnoseData("{\"tl\":[" + String.join(",", tests) + "]}")
                        .setRegistrationData("{\"pinCode\":1}").setDerFileName(OTEx.DERFileName.OTEX).build(),
                host.findViewById(android.R.id.content), host.getSupportFragmentManager(), host);
        idle();
        qc = (QcSplitManager) host.getSupportFragmentManager().findFragmentByTag(TAG);
        qc.startButton.performClick();
        idle();
        return screen();
    }

    private DiagnoseFragment screen() {
        // The screen shown now, fetched again after each step because Next replaces it.
        return ((ExchangeManager) qc.getChildFragmentManager().findFragmentById(R.id.diagnose_container)).current;
    }

    private static void runFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The pair handed to upDateResultMap under key, as "value passed". */
    private String result(String key) {
        // Throws NullPointerException if no screen ever reported this key.
        KeyValuePair pair = qc.results.get(key);
        return pair.getValue() + " " + pair.isEnabled();
    }

    private void grant(String... permissions) {
        shadowOf(host.getApplication()).grantPermissions(permissions);
    }

    private void backCamera() {
        // The camera feature plus one back-facing camera at id 0, the one the camera screen is
        // checked to open.
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    private ShadowFingerprintManager fingerprint() {
        return Shadow.extract(host.getSystemService(FingerprintManager.class));
    }

    private static void surfaceCreated(CameraDiagnoseFragment camera) {
        // Robolectric provides no real surface, so the holder's callbacks are invoked by hand to
        // let the screen open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(camera.previewView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(camera.previewHolder);
        }
    }

    @Test
    public void batteryReportsTheStickyBatteryReadings() throws Exception {
        // Sent sticky before start so the screen can read it as soon as it registers for battery
        // changes.
        host.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        start(test("battery", ""));
        // Five seconds cover td 4 plus trd 1.
        runFor(5);
        assertEquals("80 true", result("bl"));
        // No EXTRA_VOLTAGE was sent, so bv reports -1 and is not enabled.
        assertEquals("-1 false", result("bv"));
        assertEquals("Li-ion true", result("btl"));
    }

    /** A 64 x 64 JPEG, all white or all black. */
    private static byte[] picture(boolean white) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        if (white) {
            // fillRect paints in the graphics' default white. Without it the RGB image stays
            // black.
            image.getGraphics().fillRect(0, 0, 64, 64);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    @Test
    public void cameraPassesABrightPicture() throws Exception {
        grant(Manifest.permission.CAMERA);
        backCamera();
        CameraDiagnoseFragment camera = (CameraDiagnoseFragment) start(test("back_camera", ""));
        surfaceCreated(camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // An all-white picture is reported as cb 100 and passes.
        camera.onPictureTaken(picture(true), camera.camera);
        runFor(2);
        assertEquals("100 true", result("cb"));
    }

    @Test
    public void cameraTakesAnotherPictureAfterADarkOne() throws Exception {
        grant(Manifest.permission.CAMERA);
        backCamera();
        CameraDiagnoseFragment camera = (CameraDiagnoseFragment) start(test("back_camera", ""));
        surfaceCreated(camera);
        // The first capture is due after 1.5 s.
        runFor(2);
        // The capture is scheduled on the screen's own background thread, whose looper is idled
        // separately from the main one.
        shadowOf(camera.backgroundThread.getLooper()).idle();
        camera.onPictureTaken(picture(false), camera.camera);
        // A dark picture leaves message 0 queued for another capture instead of a result.
        assertTrue(camera.backgroundHandler.hasMessages(0));
    }

    @Test
    public void fingerprintPassesARecognisedFinger() throws Exception {
        fingerprint().setIsHardwareDetected(true);
        fingerprint().setDefaultFingerprints(1);
        start(test("fingerprint", ""));
        // Away from the screen no scan listens; back on it a new one does.
        controller.pause();
        // With no scan listening, the shadow's authenticationSucceeds throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, fingerprint()::authenticationSucceeds);
        controller.resume();
        fingerprint().authenticationSucceeds();
        runFor(2);
        assertEquals("1 true", result("fp"));
    }

    /** Shows the mic screen (pass at 80) with every sample at this value, and waits for a level. */
    private void recordAt(short sample) throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Every read fills the whole request with the one sample, so the level depends
                // only on that value.
                Arrays.fill(buffer, offset, offset + size, sample);
                return size;
            }
        });
        MicDiagnoseFragment mic = (MicDiagnoseFragment) start(test("microphone", "{\"ma\":80}"));
        // Recording runs off the main thread, so this waits up to 5 s for maxLevel to be set.
        for (int i = 0; i < 500 && mic.maxLevel < 0; i++) {
            Thread.sleep(10);
        }
        runFor(5);
    }

    @Test
    public void micPassesALoudSound() throws Exception {
        recordAt((short) 30000);
        // Level 88 is above the asked 80, so me passes.
        assertEquals("88 true", result("me"));
    }

    @Test
    public void micRetrySkippedReportsTheQuietLevel() throws Exception {
        recordAt((short) 1000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("29 false", result("me"));
    }

    @Test
    public void micHeadsetPluggedAndUnpluggedStopsTheOldRecording() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        MicDiagnoseFragment mic = (MicDiagnoseFragment) start(test("microphone", "{\"ma\":80}"));
        // Kept so the test can check this task after the route changes have started newer ones.
        MicDiagnoseFragment.MicRecordingTask first = mic.recordingTask;
        // Plugging and unplugging headphones each trigger a route change, handled on the main
        // looper between them.
        mic.onRouteChanged(HeadsetMonitor.AudioRoute.HEADPHONE, true);
        idle();
        mic.onRouteChanged(HeadsetMonitor.AudioRoute.HEADPHONE, false);
        // Leaving the screen stops the new recording only.
        controller.pause();
        // Only the first task is checked as cancelled.
        assertTrue(first.isCancelled());
    }

    @Test
    public void simReportsTheSimState() throws Exception {
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(host.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // The state is set both for the default SIM and for slot 0.
        shadowOf(host.getSystemService(TelephonyManager.class)).setSimState(0, TelephonyManager.SIM_STATE_READY);
        start(test("sim_card", ""));
        runFor(5);
        assertEquals(TelephonyManager.SIM_STATE_READY + " true", result("ss1"));
        // Nothing sets cld, so it reports -1 and is not enabled.
        assertEquals("-1 false", result("cld"));
    }

    @Test
    public void simCollectsEachEntryOnceWhenResumed() throws Exception {
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        SimDiagnoseFragment sim = (SimDiagnoseFragment) start(test("sim_card", ""));
        int entries = sim.results.size();
        // A pause and resume must not collect the entries a second time.
        controller.pause().resume();
        assertEquals(entries, sim.results.size());
    }

    @Test
    public void remarkSubmitsTheTypedText() throws Exception {
        View remark = start(test("remark", "")).getView();
        ((EditText) remark.findViewById(R.id.et_remark)).setText(" Scratched screen ");
        remark.findViewById(R.id.nextButton).performClick();
        idle();
        assertEquals("Scratched screen true", result("rm"));
    }

    @Test
    public void singleChoiceTakesThePhotoItsAnswerAsksFor() throws Exception {
        View question = start(test("manual_single_choice", "{\"qid\":\"q1\",\"vr\":[\"y|Yes\",\"n|No\"],"
                + "\"ei\":[{\"min\":1,\"max\":1,\"key\":\"y\",\"head\":\"Photo\",\"label\":\"Photo\"}]}")).getView();
        ((RadioGroup) question.findViewById(R.id.radio_group_single_choice)).check(0);
        // The photo is not taken: the answer is cleared, and the action button asks again.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        question.findViewById(R.id.diagnoseActionButton).performClick();
        // A successful photo completes the answer, so q1 is reported.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("y true", result("q1"));
    }

    /** The checkbox of the answer at this index. */
    private static CheckBox answer(View question, int index) {
        LinearLayout answers = question.findViewById(R.id.layout_multi_choice);
        // Each answer row holds its checkbox as its first child.
        return (CheckBox) ((ViewGroup) answers.getChildAt(index)).getChildAt(0);
    }

    @Test
    public void multiChoiceSubmitsTheTickedAnswers() throws Exception {
        View question = start(test("manual_multi_choice", "{\"qid\":\"q2\",\"vr\":[\"a|A\",\"b|B\",\"c|C\"]}")).getView();
        answer(question, 0).performClick();
        answer(question, 2).performClick();
        question.findViewById(R.id.nextButton).performClick();
        idle();
        // Ticked values are joined with '|' in answer order, and the unticked b is left out.
        assertEquals("a|c true", result("q2"));
    }

    @Test
    public void multiChoiceShowsItsTicksAgainWhenItsViewIsRebuilt() throws Exception {
        DiagnoseFragment question = start(test("manual_multi_choice", "{\"qid\":\"q2\",\"vr\":[\"a|A\",\"b|B\"]}"));
        answer(question.getView(), 1).performClick();
        // Detaching and attaching destroys and recreates the view, so the ticks must come back
        // from the fragment's own state.
        question.getFragmentManager().beginTransaction().detach(question).commitNow();
        question.getFragmentManager().beginTransaction().attach(question).commitNow();
        assertTrue(answer(question.getView(), 1).isChecked());
    }

    @Test
    public void multiChoiceImageButtonSubmitsTheTickedAnswersOnceUploaded() throws Exception {
        View question = start(test("manual_multi_choice", "{\"qid\":\"q4\",\"vr\":[\"a|A\",\"b|B\"],"
                + "\"ei\":[{\"min\":1,\"max\":1,\"key\":\"a\",\"head\":\"Photo\",\"label\":\"Photo\"}]}")).getView();
        answer(question, 0).performClick();
        question.findViewById(R.id.diagnoseActionButton).performClick();
        // Only after the photo result comes back is the ticked answer submitted.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("a true", result("q4"));
    }

    @Test
    public void permissionDeniedAndHardwareMissingReportTheirCodes() throws Exception {
        // Camera and mic permissions are asked for once; still missing on the next resume they are denied.
        backCamera();
        // No permission is granted, and no fingerprint hardware is set up.
        start(test("back_camera", ""), test("microphone", ""), test("fingerprint", ""));
        controller.pause().resume();
        runFor(2);
        controller.pause().resume();
        // The device has no fingerprint sensor.
        runFor(2);
        // 4002 marks a denied permission and 4003 missing hardware, both not enabled.
        assertEquals("4002 false", result("cb"));
        assertEquals("4002 false", result("me"));
        assertEquals("4003 false", result("fp"));
    }

    @Test
    public void timeoutAndSkipReportTheirCodes() throws Exception {
        grant(Manifest.permission.CAMERA);
        backCamera();
        CameraDiagnoseFragment camera = (CameraDiagnoseFragment) start(test("back_camera", ""), test("battery", ""));
        surfaceCreated(camera);
        // The camera gets no picture within td 4 plus trd 1, so cb times out with 4005.
        runFor(5);
        screen().getView().findViewById(R.id.nextButton).performClick();
        idle();
        assertEquals("4005 false", result("cb"));
        assertEquals("4001 false", result("btl"));
        // Only the test left with Next goes on the skip list, not the one that timed out.
        assertEquals(Arrays.asList("btl"), qc.quoteSkipList);
    }
}
