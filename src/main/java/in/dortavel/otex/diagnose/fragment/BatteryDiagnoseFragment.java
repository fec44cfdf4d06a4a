/*
 * Runs the battery step of a diagnose flow. On each resume it reads the current sticky battery
 * broadcast into a list of coded key/value readings, then starts a circular progress timer whose
 * finish hands that list to publishResults. onCreate takes the BatteryTest from the arguments,
 * onViewCreated fills the shared base layout from it and finds the progress view, and onPause
 * stops the timer. The next button skips the readings and submits a single "btl" pair with code
 * 4001, while the previous button steps back.
 */
package in.dortavel.otex.diagnose.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.BatteryTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.widget.CircleRoadProgress;

import java.util.ArrayList;

/**
 * Battery Diagnose Fragment
 */
public class BatteryDiagnoseFragment extends DiagnoseFragment implements CircleRoadProgress.ProgressListener {
    /**
     * Arguments
     */
    private static final String KEY_DIAGNOSE_CONTEXT = "arg_battery_diagnose_context";
    /**
     * Readings gathered by collectBatteryStats and sent as a batch when the progress timer
     * finishes. Each resume empties the list and reads a fresh set.
     */
    public final ArrayList<KeyValuePair> items = new ArrayList<>();
    /**
     * Found in onViewCreated, which runs before onResume, so onResume and onPause can hand it to
     * the timer helpers.
     */
    public CircleRoadProgress progress;
    /**
     * Read from the arguments in onCreate; it stays null without arguments, and onViewCreated
     * reads it through getDiagnoseContext without a null check.
     */
    public BatteryTest diagnoseContext;

    /**
     * Create new instance of the Battery Fragment
     *
     * @param context Battery Test Context
     * @return Instance of the Battery Fragment
     */
    public static BatteryDiagnoseFragment newInstance(final BatteryTest context) {
        // The context travels in the arguments bundle, which the framework keeps when it
        // re-creates the fragment, so onCreate can read it back.
        BatteryDiagnoseFragment batteryDiagnose = new BatteryDiagnoseFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_DIAGNOSE_CONTEXT, context);
        batteryDiagnose.setArguments(arguments);

        return batteryDiagnose;
    }

    @Override
    public void onProgressFinished() {
        // Publishes whatever the last collectBatteryStats left: six readings, one failed entry, or
        // nothing if the activity was gone or the battery was reported absent.
        publishResults(this.items);
    }

    public void collectBatteryStats() {
        // Cleared before the activity check so a detached call leaves an empty list rather than
        // the previous readings.
        this.items.clear();
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        if (getActivity() == null) {
            return;
        }

        // With a null receiver, registerReceiver registers nothing and just returns the last
        // sticky battery broadcast, or null if there is none.
        Intent batteryStatus = getActivity().registerReceiver(null, batteryFilter);
        boolean isBatteryPresent = false;

        if (batteryStatus != null) {
            // A missing EXTRA_PRESENT counts as no battery, and in that case no reading is added
            // at all.
            isBatteryPresent = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            if (isBatteryPresent) {
                // Battery health
                int batteryHealth = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                // battery level
                int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // charging plug type
                batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // battery scale
                int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // battery temperature
                int batteryTemperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                // battery voltage
                int batteryVoltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                // battery technology
                String batteryTechnology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

                // The -1 default marks a missing extra, so each flag says whether a real value was
                // read: level 45 gives ("bl", 45, true), a missing level gives ("bl", -1, false).
                // Level is reported against scale, so level 45 with scale 100 means 45 percent.
                this.items.add(new KeyValuePair("bh", batteryHealth, batteryHealth != -1));
                this.items.add(new KeyValuePair("bl", batteryLevel, batteryLevel != -1));
                this.items.add(new KeyValuePair("bs", batteryScale, batteryScale != -1));
                this.items.add(new KeyValuePair("bt", batteryTemperature, batteryTemperature != -1));
                this.items.add(new KeyValuePair("bv", batteryVoltage, batteryVoltage != -1));
                // The technology string may be null but is still flagged true.
                this.items.add(new KeyValuePair("btl", batteryTechnology, true));
            }
        } else {
            // No sticky broadcast at all is reported as a single failed "btl" entry with value 0.
            this.items.add(new KeyValuePair("btl", 0, false));
        }
    }


    @Override
    public DiagnoseTest getDiagnoseContext() {
        return diagnoseContext;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.diagnoseContext = getArguments().getParcelable(KEY_DIAGNOSE_CONTEXT);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_diagnose_base, container, false);
    }

    @Override
    public void onClick(final View v) {
        // Submits one pair in place of the collected readings; the four-argument constructor is
        // used only on this path.
        if (v.getId() == R.id.nextButton) {
            submitResult(new KeyValuePair("btl", 4001, false, true));
        } else if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }

    @Override
    public void onPause() {
        // The timer is stopped before leaving; onResume restarts it from the start after a fresh
        // read.
        stopProgress(this.progress);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The read comes first so the list is filled before the timer can finish and publish it.
        collectBatteryStats();
        startProgress(progress, getProgressDuration(), this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.progress = view.findViewById(R.id.circleProgress);

        TextView title = view.findViewById(R.id.diagnoseTitle);
        // Each view is optional and skipped when the layout lacks it; the context itself is not
        // null-checked.
        if (title != null) {
            title.setText(getDiagnoseContext().getTitle());
        }

        TextView message = view.findViewById(R.id.diagnoseMessage);
        if (message != null) {
            message.setText(getDiagnoseContext().getMessage());
        }

        ImageView image = view.findViewById(R.id.image);
        if (image != null) {
            image.setImageResource(getDiagnoseContext().getIconRes());
        }

        Button nextButton = view.findViewById(R.id.nextButton);
        if (nextButton != null) {
            // Visibility follows the context's flags, and the listener is attached even when the
            // button is hidden.
            nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            nextButton.setText(getDiagnoseContext().getPositiveText());
            nextButton.setOnClickListener(this);
        }

        Button prevButton = view.findViewById(R.id.prevButton);
        if (prevButton != null) {
            prevButton.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            prevButton.setText(getDiagnoseContext().getNegativeText());
            prevButton.setOnClickListener(this);
        }
    }
}
