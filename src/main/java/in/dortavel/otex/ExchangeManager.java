/*
 * Runs a batch of diagnose tests as a child-fragment flow: each test's screen is shown in one
 * container and reports back through onTestResult, and the manager merges the results, marks the
 * test, tells the host activity and advances position. position, resultMap, quoteSkipList and
 * current are the shared state, and every change to them runs on the main thread through
 * mainHandler. Going back uses showPrevious. After the last test, finished is set and the listener
 * receives the merged results together with the keys the user skipped.
 */
package in.dortavel.otex;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.DiagnoseTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Runs a batch of tests, one screen after another, and hands their results to its listener.
 */
public class ExchangeManager extends Fragment {

    public ArrayList<DiagnoseTest> tests;
    /**
     * Results of the whole batch by pair key; a test run again replaces its earlier pairs that
     * have the same keys.
     */
    public HashMap<String, KeyValuePair> resultMap = new HashMap<>();
    /**
     * Keys of results the user skipped; each key appears at most once, because onTestResult
     * removes a key before it may add it.
     */
    public ArrayList<String> quoteSkipList = new ArrayList<>();
    /**
     * Index into tests of the screen shown; it equals tests.size() once the batch is done.
     */
    public int position;
    public boolean finished;
    /** The screen now shown; reports from any other screen are dropped. */
    public DiagnoseFragment current;
    public ExchangeResultListener resultListener;
    public OnExchangeCallback exchangeCallback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The listener is a plain field; after recreation the parent fragment takes its place.
     */
    public static ExchangeManager createForTests(ArrayList<DiagnoseTest> tests, ExchangeResultListener listener) {
        ExchangeManager manager = new ExchangeManager();
        manager.resultListener = listener;
        Bundle args = new Bundle();
        // Only the arguments outlive recreation, so the tests are stored there while the listener
        // is not.
        args.putParcelableArrayList("arg_tests", tests);
        manager.setArguments(args);
        return manager;
    }

    /**
     * The tests of this batch, marked with their results so far.
     */
    public List<DiagnoseTest> getTests() {
        return tests;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnExchangeCallback; any other host fails here with a
        // RuntimeException.
        if (context instanceof OnExchangeCallback) {
            exchangeCallback = (OnExchangeCallback) context;
        } else {
            throw new RuntimeException("Activity must implement ExchangeManager.OnExchangeCallback");
        }
        if (resultListener == null && getParentFragment() instanceof ExchangeResultListener) {
            resultListener = (ExchangeResultListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by createForTests; they are read again on every creation.
        tests = getArguments().getParcelableArrayList("arg_tests");
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("bundle_position");
            // The map was saved as a list of its values, so it is rebuilt here keyed by each
            // pair's key.
            for (KeyValuePair pair : savedInstanceState.<KeyValuePair>getParcelableArrayList("bundle_result_map")) {
                resultMap.put(pair.getKey(), pair);
            }
            quoteSkipList = savedInstanceState.getStringArrayList("bundle_skip_list");
            // The child manager has already restored the shown screen, so current points at it
            // again and its reports keep being accepted.
            current = (DiagnoseFragment) getChildFragmentManager().findFragmentById(R.id.exchange_container);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout screen = new FrameLayout(inflater.getContext());
        screen.setId(R.id.exchange_container);
        screen.setBackgroundColor(getResources().getColor(R.color.otex_screen_background));
        // Touches stop here instead of reaching the grid below.
        screen.setClickable(true);
        return screen;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On restore the child fragment manager brings back the shown screen, so showing it here
        // again would replace it with a fresh one.
        if (savedInstanceState == null) {
            showTest();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_position", position);
        outState.putParcelableArrayList("bundle_result_map", new ArrayList<>(resultMap.values()));
        outState.putStringArrayList("bundle_skip_list", quoteSkipList);
    }

    /**
     * Shows the screen of the test at position, or hands the results over once past the last.
     */
    public void showTest() {
        // Past the end: current is cleared so late reports are dropped, and finished blocks
        // further results and going back.
        if (position >= tests.size()) {
            finished = true;
            current = null;
            resultListener.upDateResultMap(this, resultMap, quoteSkipList);
            return;
        }
        DiagnoseTest test = tests.get(position);
        DiagnoseFragment screen = test.createScreen();
        // A screen that brought its own arguments keeps them; any other gets the test under
        // ARG_DIAGNOSE_TEST, which the base screen reads back.
        if (screen.getArguments() == null) {
            Bundle args = new Bundle();
            args.putParcelable(DiagnoseFragment.ARG_DIAGNOSE_TEST, test);
            screen.setArguments(args);
        }
        current = screen;
        exchangeCallback.onTestStart(test.getKey());
        // commitAllowingStateLoss lets the switch run even after the state was saved, e.g. when a
        // posted result arrives late; such a switch may then be lost on recreation.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.exchange_container, screen)
                .commitAllowingStateLoss();
    }

    /**
     * A screen's results: merged by key, the test marked, the host told, and the next test shown.
     * Runs on the main thread whatever thread reports; a screen that is no longer shown, or that
     * already reported, or a batch that was closed, is ignored.
     */
    public void onTestResult(final DiagnoseFragment from, final ArrayList<KeyValuePair> pairs) {
        mainHandler.post(() -> {
            // A second report from the same screen fails here, because the first one already moved
            // current to the next screen.
            if (from != current || finished || !isAdded()) {
                return;
            }
            DiagnoseTest test = tests.get(position);
            // An empty report counts as failed with code 0; a non-empty one passes unless some
            // pair is disabled.
            boolean passed = !pairs.isEmpty();
            boolean userSkipped = false;
            int code = 0;
            for (KeyValuePair pair : pairs) {
                resultMap.put(pair.getKey(), pair);
                // Removing first keeps the key unique, and it lets a later result that is not
                // hidden clear an earlier skip.
                quoteSkipList.remove(pair.getKey());
                if (pair.isHidden()) {
                    quoteSkipList.add(pair.getKey());
                    userSkipped = true;
                }
                // Only the first disabled pair sets the code: e.g. disabled pairs with values
                // "4005" and then "4001" give result code 4005.
                if (!pair.isEnabled() && passed) {
                    passed = false;
                    code = parseCode(pair.getValue());
                }
            }
            test.setCompleted(true);
            test.setPassed(passed);
            // A passed test always gets code 1.
            test.setResultCode(passed ? 1 : code);
            // A result the user skipped may be run again; any other is final.
            test.setSettled(!userSkipped);
            exchangeCallback.onTestComplete(test.getResultCode(), test.getKey(),
                    pairs.isEmpty() ? null : pairs.get(0).getValue());
            position++;
            showTest();
        });
    }

    /**
     * Shows the test before the one the screen belongs to; the first test stays.
     */
    public void showPrevious(final DiagnoseFragment from) {
        mainHandler.post(() -> {
            // Same staleness checks as onTestResult; the earlier test's results stay in resultMap
            // until its new report replaces them by key.
            if (from != current || finished || !isAdded() || position == 0) {
                return;
            }
            position--;
            showTest();
        });
    }

    public static int parseCode(String value) {
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so
        // all of these give 0; e.g. "4005" gives 4005 but "4005a" gives 0.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Every test id the server sends. The wire id is the constant's name in lower case; an id that
     * no constant has is UNKNOWN.
     */
    public enum CameraId {
        BACK_CAMERA, FRONT_CAMERA, MICROPHONE, BLUETOOTH, WIFI, MANUAL_CAMERA_BACK, MANUAL_CAMERA_FRONT,
        DEVICE_ID_QUESTION, MANUAL_DROPDOWN, MANUAL_MULTI_CHOICE, MANUAL_SINGLE_CHOICE, BATTERY, LONG_BATTERY,
        VOLUME, BUTTON_BACK, BUTTON_HOME, BUTTON_RECENT_APPS, EAR_SPEAKER, FINGERPRINT, GPS, CHARGING,
        TOUCH_CALIBRATION, PROXIMITY_SENSOR, SENSOR_ACCELEROMETER, SENSOR_COMPASS, SENSOR_GYROSCOPE, DEAD_PIXEL,
        REMARK, SPEAKER, EAR_PHONE, FRONT_FLASHLIGHT, BACK_FLASHLIGHT, VIBRATION, SIM_CARD, AUDIO_JACK,
        POWER_BUTTON, LIVE_CALL, UNKNOWN;

        public String getId() {
            // Locale.ROOT keeps the lower-casing the same whatever the device locale, so
            // BACK_CAMERA always becomes "back_camera".
            return name().toLowerCase(Locale.ROOT);
        }

        public static CameraId fromId(String id) {
            // Linear scan over all constants; a null id matches none and gives UNKNOWN.
            for (CameraId cameraId : values()) {
                if (cameraId.getId().equals(id)) {
                    return cameraId;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Hears the results of a finished batch.
     */
    public interface ExchangeResultListener {
        /**
         * Called at the end of the batch, on the main thread, with the manager's own map and list
         * rather than copies.
         */
        void upDateResultMap(ExchangeManager fromFragment, HashMap<String, KeyValuePair> resultMap,
                             ArrayList<String> quoteSkipList);
    }

    /**
     * Implemented by the host activity.
     */
    public interface OnExchangeCallback {
        void onExchangeSetup(SetupError setupError);

        /**
         * Called as each test's screen is put in place, with that test's key.
         */
        void onTestStart(String testKey);

        /**
         * resultCode is 1 for a pass; otherwise it is the first disabled pair's parsed code, or 0.
         */
        void onTestComplete(int resultCode, String testKey, String value);
    }
}
