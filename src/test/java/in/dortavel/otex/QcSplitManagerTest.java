/*
 * Robolectric tests that drive QcSplitManager through OTEx.launchQcSplit inside a host activity
 * that records its callbacks. The tests advance the main looper by hand so that screens, timers
 * and handoffs run. Each test launches from a JSON test list, presses Start, Next or Done, and
 * checks the grid, the callbacks in order, the merged result map, the skip list, and what survives
 * saved state. JSON holds two plain automatic tests, and SCREENS_JSON exercises the library's own
 * hardware and question screens with their extra data.
 */
package in.dortavel.otex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dortavel.otex.api.ReportTest;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.fragment.QcSplitManager;
import in.dortavel.otex.fragment.QcSplitManager.QcMode;
import in.dortavel.otex.widget.SpotDialogFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class QcSplitManagerTest {

    /**
     * launch adds the manager under this tag, and qc finds it again by the same tag.
     */
    private static final String TAG = "diagnose_fragment";
    /**
     * Both tests sit under the Automatic header, which gives a grid of one header and two tiles.
     * td is each test's time in seconds, and epb shows the Next button, as ScreensTest's helper
     * describes.
     */
    private static final String JSON = "{\"tl\":["
            + "{\"tid\":\"wifi\",\"tt\":\"Wifi\",\"td\":1,\"epb\":1,\"tcg\":[\"Automatic\",\"Automatic Test\"]},"
            + "{\"tid\":\"vibration\",\"tt\":\"Vibration\",\"td\":1,\"tcg\":[\"Automatic\",\"Automatic Test\"]}]}";

    /**
     * Bluetooth expects on (mi 1) and gps expects off (mi 0). The compass asks for 350 degrees.
     * long_battery is manual with a 7 s duration. dead_pixel is a question whose spot dialog shows
     * two colours for 500 ms each and waits for a tap first (ttb 1).
     */
    private static final String SCREENS_JSON = "{\"tl\":["
            + "{\"tid\":\"bluetooth\",\"td\":5,\"trd\":1,\"tcg\":\"Automatic\",\"ed\":{\"mi\":1}},"
            + "{\"tid\":\"gps\",\"td\":5,\"trd\":1,\"tcg\":\"Automatic\",\"ed\":{\"mi\":0}},"
            + "{\"tid\":\"long_battery\",\"td\":7,\"tcg\":\"Manual\"},"
            + "{\"tid\":\"sensor_compass\",\"td\":5,\"trd\":1,\"tcg\":\"Automatic\",\"ed\":{\"caz\":350}},"
            + "{\"tid\":\"dead_pixel\",\"tcg\":\"Automatic\",\"ed\":{\"qid\":\"q_dp\",\"vr\":[\"1|None\",\"0|Found\"],"
            + "\"bdm\":500,\"bca\":[-65536,-16711936],\"ttb\":1}}]}";

    /** A host as the app's MainActivity: the callbacks are recorded. */
    public static class Host extends FragmentActivity implements QcSplitManager.QcSplitCallback {
        /**
         * Holds setup error messages, "start key" and "code key" entries, in the order the manager
         * calls back.
         */
        final List<String> calls = new ArrayList<>();
        HashMap<String, String> submitted;
        String quoteKey;
        /**
         * Volatile because doneRequestsAnEncryptedQuoteInAQuotingMode polls this field from the
         * test thread until onQuoteRequest sets it.
         */
        volatile String quote;
        ArrayList<String> quoteSkipList;

        public void onQuoteRequest(QcMode mode, String encCryp, String sign, ArrayList<String> skipList) {
            quoteSkipList = skipList;
            quoteKey = encCryp;
            quote = sign;
        }

        public void submitResult(QcMode mode, HashMap<String, String> resultMap) {
            submitted = resultMap;
        }

        public void onRegistrationRequest(String key, String data, String json) {
        }

        /**
         * No earlier result map is offered for any mode.
         */
        public HashMap<String, String> previousResultMap(QcMode mode) {
            return null;
        }

        public void onExchangeSetup(SetupError setupError) {
            calls.add(setupError.getMessage());
        }

        public void onTestStart(String key) {
            calls.add("start " + key);
        }

        public void onTestComplete(int code, String key, String value) {
            calls.add(code + " " + key);
        }
    }

    /**
     * Runs only tasks already due on the main looper without moving the clock, so delayed timers
     * need idleFor instead.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static ActivityController<Host> launch(QcMode mode) throws Exception {
        return launch(mode, JSON);
    }

    /**
     * Builds a fresh host and starts the split with a pin-code registration and the OTEX key file.
     * It then idles so the manager is attached and its grid laid out before returning.
     */
    private static ActivityController<Host> launch(QcMode mode, String json) throws Exception {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        OTEx.getInstance().launchQcSplit(new OTExConfig.Builder().setFragmentTag(TAG).setQcMode(mode)
                        .setDiagnoseData(json).setRegistrationData("{\"pinCode\":1}")
                        .setDerFileName(OTEx.DERFileName.OTEX).build(),
                host.findViewById(android.R.id.content), host.getSupportFragmentManager(), host);
        idle();
        return controller;
    }

    private static QcSplitManager qc(Host host) {
        return (QcSplitManager) host.getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /**
     * The screen currently inside the diagnose container. It changes after each Next, so callers
     * fetch it again every time.
     */
    private static DiagnoseFragment screen(QcSplitManager qc) {
        return ((ExchangeManager) qc.getChildFragmentManager().findFragmentById(R.id.diagnose_container)).current;
    }

    /** Start, then Next on each screen. */
    private static void runBatch(QcSplitManager qc) {
        qc.startButton.performClick();
        idle();
        // Two clicks because JSON has two tests. The idle after each click lets the following
        // screen replace the current one.
        for (int i = 0; i < 2; i++) {
            screen(qc).getView().findViewById(R.id.nextButton).performClick();
            idle();
        }
    }

    @Test
    public void launchShowsTheModesTestsInAGridUnderItsHeader() throws Exception {
        QcSplitManager qc = qc(launch(QcMode.AUTO).get());
        RecyclerView grid = qc.getView().findViewById(R.id.rv_tests);
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        // One header row plus the two test tiles.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Automatic", ((TextView) grid.getChildAt(0)).getText().toString());
        // The header takes 2 spans and each tile takes 1.
        assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(spans.getSpanSize(0), spans.getSpanSize(1), spans.getSpanSize(2)));
        assertEquals("Wifi", ((TextView) grid.getChildAt(1).findViewById(R.id.test_title)).getText().toString());
        assertEquals(View.VISIBLE, qc.startButton.getVisibility());
        assertEquals(View.GONE, qc.doneButton.getVisibility());
    }

    @Test
    public void startRunsTheBatchAndHandsOverTheMergedResults() throws Exception {
        Host host = launch(QcMode.AUTO).get();
        QcSplitManager qc = qc(host);
        qc.startButton.performClick();
        idle();
        // Kept in a final local so the late thread can still report on this screen after it has
        // been replaced.
        final DiagnoseFragment first = screen(qc);
        first.getView().findViewById(R.id.nextButton).performClick();
        // A second report of the same screen, from another thread, counts for nothing.
        Thread late = new Thread(() -> first.submitResult(new KeyValuePair("wifi", 1, true)));
        late.start();
        late.join();
        idle();
        // Going back reopens wifi, so it starts and reports again. That is why "start wifi" and
        // "4001 wifi" each appear twice below.
        screen(qc).goToPrevious();
        idle();
        assertEquals("Wifi", ((TextView) screen(qc).getView().findViewById(R.id.diagnoseTitle)).getText().toString());
        screen(qc).getView().findViewById(R.id.nextButton).performClick();
        idle();
        // The second screen's time runs out.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        // 4001 is the code for a screen left with Next, and 4005 for a screen whose time ran out.
        // The late report from the other thread added no entry.
        assertEquals(Arrays.asList("start wifi", "4001 wifi", "start vibration", "start wifi", "4001 wifi",
                "start vibration", "4005 vibration"), host.calls);
        // Once the batch is over its screens are removed, and back is no longer consumed.
        assertTrue(qc.getChildFragmentManager().getFragments().isEmpty());
        assertFalse(OTEx.onBackPress(host.getSupportFragmentManager(), TAG));
        // Only wifi was left with Next. Vibration timed out, so it is not on the skip list.
        assertEquals(Arrays.asList("wifi"), qc.quoteSkipList);
        // The skipped test's pair is kept but marked hidden.
        assertTrue(qc.results.get("wifi").isHidden());
        assertEquals(View.VISIBLE, qc.doneButton.getVisibility());

        // In AUTO, Done hands the plain key-to-code map straight to submitResult.
        qc.doneButton.performClick();
        HashMap<String, String> expected = new HashMap<>();
        expected.put("wifi", "4001");
        expected.put("vibration", "4005");
        assertEquals(expected, host.submitted);
    }

    @Test
    public void doneRequestsAnEncryptedQuoteInAQuotingMode() throws Exception {
        // In LG_CUST, Done goes to onQuoteRequest with encrypted data instead of submitResult.
        Host host = launch(QcMode.LG_CUST).get();
        runBatch(qc(host));
        qc(host).doneButton.performClick();
        // Polls at most 500 x 10 ms = 5 s for the quote to be set.
        for (int i = 0; i < 500 && host.quote == null; i++) {
            Thread.sleep(10);
        }
        // Decrypts the quote as the server would, with the private half of the OTEX key. dr holds
        // the device results.
        JSONObject dr = new JSONObject(ReportTest.decrypt("otex_private.der", host.quoteKey, host.quote)).getJSONObject("dr");
        assertEquals(2, dr.length());
        assertEquals("4001", dr.getString("wifi"));
        // Both screens were left with Next, so both carry 4001.
        assertEquals("4001", dr.getString("vibration"));
        assertEquals(Arrays.asList("wifi", "vibration"), host.quoteSkipList);
        assertNull(host.submitted);
    }

    @Test
    public void errorReplyReachesTheHost() throws Exception {
        // When the list is replaced by an error reply, its mssg reaches onExchangeSetup as the
        // only call, before any Start.
        Host host = launch(QcMode.AUTO, "{\"mssg\":\"Device blocked\",\"error\":403}").get();
        assertEquals(Arrays.asList("Device blocked"), host.calls);
    }

    @Test
    public void missingTestListReachesTheHostAndStartTellsAgain() throws Exception {
        // An empty list reports INVALID_RESPONSE at launch. Pressing Start with nothing loaded
        // then reports UNKNOWN_ERROR.
        Host host = launch(QcMode.AUTO, "").get();
        qc(host).startButton.performClick();
        assertEquals(Arrays.asList(ExchangeError.Kind.INVALID_RESPONSE.message, ExchangeError.Kind.UNKNOWN_ERROR.message), host.calls);
    }

    @Test
    public void backPopsARunningBatchOnly() throws Exception {
        Host host = launch(QcMode.AUTO).get();
        qc(host).startButton.performClick();
        idle();
        // Returns true while a batch runs: back closes it and drops its screens and the results
        // gathered so far. The second press finds nothing to pop.
        assertTrue(OTEx.onBackPress(host.getSupportFragmentManager(), TAG));
        assertTrue(qc(host).getChildFragmentManager().getFragments().isEmpty());
        assertTrue(qc(host).results.isEmpty());
        assertFalse(OTEx.onBackPress(host.getSupportFragmentManager(), TAG));
    }

    @Test
    public void marksSurviveTheHostGoingToTheBackground() throws Exception {
        ActivityController<Host> controller = launch(QcMode.AUTO);
        runBatch(qc(controller.get()));
        Bundle saved = new Bundle();
        // The bundle is written to a Parcel and read back, so the marks must survive real
        // parceling rather than sit in the bundle as live objects.
        controller.pause().stop().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());

        // A new host restored from the bundle recreates the manager from saved state, and the
        // manager must still know every test passed.
        QcSplitManager qc = qc(Robolectric.buildActivity(Host.class).setup(restored).get());
        assertTrue(qc.allPassed());
        assertEquals(View.VISIBLE, qc.doneButton.getVisibility());
        assertEquals("4001", qc.results.get("vibration").getValue());
    }

    @Test
    public void ownScreensCheckTheHardwareThenReport() throws Exception {
        // Turned on before launch so the device matches the bluetooth test's expected 1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host host = launch(QcMode.AUTO, SCREENS_JSON).get();
        // The long battery test starts the logger for its 7 s.
        assertEquals(7000, shadowOf(host.getApplication()).getNextStartedService().getLongExtra("Battery_Duration", 0));
        // GPS is disabled so the device matches the expected 0 for gps.
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SensorManager sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered because the compass screen needs a gravity reading and a
        // magnetic reading.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        QcSplitManager qc = qc(host);
        qc.startButton.performClick();
        // Bluetooth on and GPS off, as expected: each passes after its short time (1 s).
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Lying flat, facing north: 0 degrees is within reach of the asked 350.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{0, 30, -40}).build());
        // Two more seconds let the compass screen's one-second finish run out so the dead pixel
        // question appears.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The test's colours run in a spot dialog over the question, from a tap, and it closes after them.
        DialogFragment spots = (DialogFragment) screen(qc).getChildFragmentManager().findFragmentByTag(SpotDialogFragment.class.getName());
        assertFalse(spots.isCancelable());
        // Because ttb is 1, the dialog shows no colour until this tap.
        spots.getView().performClick();
        assertEquals(Color.RED, ((ColorDrawable) spots.getView().getBackground()).getColor());
        // Two colours at 500 ms each take 1 s, after which the dialog has closed itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen(qc).getChildFragmentManager().getFragments().isEmpty());
        ((RadioGroup) screen(qc).getView().findViewById(R.id.radio_group_single_choice)).check(1);
        idle();

        HashMap<String, String> expected = new HashMap<>();
        expected.put("bluetooth", "1");
        expected.put("gps", "1");
        expected.put("sensor_compass", "1");
        expected.put("q_dp", "0");
        // No long_battery key is expected, only the three hardware results and the question's
        // answer.
        assertEquals(expected, qc.collectResults());
    }
}
