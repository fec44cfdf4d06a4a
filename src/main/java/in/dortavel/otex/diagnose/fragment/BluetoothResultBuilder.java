/*
 * The outcome is kept in result and submitted when the progress ring runs out or the user presses
 * next. readState, getStateAction and isExpectedOn are the three hooks a subclass overrides to
 * test another switch. A broadcast receiver, registered only between onResume and onPause, calls
 * checkState on each state change.
 */
package in.dortavel.otex.diagnose.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.BluetoothTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;

/**
 * Passes once Bluetooth is in the state the test expects ("mi", 1 = on), either at once or after
 * the user switches it within the test's time. No adapter reports 4003, time out 4005.
 */
public class BluetoothResultBuilder extends DiagnoseFragment {

    /**
     * Stays null until checkState sees the expected state or finds no adapter; once set, a later
     * change back does not clear it.
     */
    public KeyValuePair result;
    /**
     * A field, so the same instance registered in onResume is the one onPause unregisters.
     */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkState();
        }
    };

    public static BluetoothResultBuilder newInstance(BluetoothTest test) {
        BluetoothResultBuilder fragment = new BluetoothResultBuilder();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_DIAGNOSE_TEST, test);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Whether Bluetooth is on now; null when the device has none.
     */
    public Boolean readState() {
        // getDefaultAdapter returns null on a device without Bluetooth, which becomes the null
        // state that checkState turns into 4003.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.isEnabled();
    }

    public String getStateAction() {
        return BluetoothAdapter.ACTION_STATE_CHANGED;
    }

    public boolean isExpectedOn() {
        return ((BluetoothTest) getDiagnoseContext()).isOn();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state is also read right away, because the broadcast fires only on a change: a
        // switch already in the expected state, or one flipped while paused, would never be seen.
        requireContext().registerReceiver(stateReceiver, new IntentFilter(getStateAction()));
        checkState();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no broadcast reaches checkState after this point;
        // every onResume registers again.
        requireContext().unregisterReceiver(stateReceiver);
        super.onPause();
    }

    /**
     * Stores the pass (or 4003) once the state is known, and lets the ring finish soon after.
     */
    public void checkState() {
        // Example: expected on, adapter off gives false != true, so result stays null and the ring
        // keeps running; the user turns it on, the broadcast gives true == true, and result
        // becomes key with 1 and true.
        Boolean on = readState();
        if (on == null) {
            result = new KeyValuePair(getDiagnoseContext().getKey(), 4003, false);
        } else if (on == isExpectedOn()) {
            result = new KeyValuePair(getDiagnoseContext().getKey(), 1, true);
        }
        if (result != null) {
            // Runs on every check after a result, and so again on each later broadcast.
            completeProgress(baseProgress, getShortProgressDuration());
        }
    }

    @Override
    public void onProgressFinished() {
        // A null result here means the expected state never came within the test's time, so 4005
        // is sent.
        submitResult(result != null ? result : new KeyValuePair(getDiagnoseContext().getKey(), 4005, false));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextButton) {
            // Next submits the stored result when there is one, otherwise 4001 with the
            // four-argument KeyValuePair.
            submitResult(result != null ? result : new KeyValuePair(getDiagnoseContext().getKey(), 4001, false, true));
        } else if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }
}
