/*
 * Runs a proximity check that starts only when the user taps the action text. The sensor is looked
 * up on attach, registered on that tap together with the timed ring, and unregistered on pause.
 * Qualifying readings are counted in onSensorChanged, and the second one stores a pass and
 * completes the ring early. The result is then submitted by onProgressFinished or the next button,
 * each substituting its own code if nothing was stored.
 */
package in.dortavel.otex.diagnose.semi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.ProximityTest;
import in.dortavel.otex.widget.CircleRoadProgress;

public class ProximityDiagnoseFragment extends DiagnoseFragment implements SensorEventListener, CircleRoadProgress.ProgressListener {

    public TextView actionText;
    public ProximityTest proximityDiagnose;
    public CircleRoadProgress circleProgress;
    public SensorManager sensorManager;
    public Sensor sensor;
    /**
     * Qualifying readings since the last pause; stopSensor sets it back to zero.
     */
    public int nearCount;
    /**
     * Latches the pass so only the first qualifying pair stores a result and completes the ring;
     * it is never reset.
     */
    public boolean triggered;
    public KeyValuePair result;

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return proximityDiagnose;
    }

    @Override
    public void onProgressFinished() {
        if (result == null) {
            result = new KeyValuePair("ps", 4005, false);
        }
        submitResult(result);
    }

    public static ProximityDiagnoseFragment newInstance(ProximityTest test) {
        ProximityDiagnoseFragment fragment = new ProximityDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_proximity_diagnose", test);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            proximityDiagnose = getArguments().getParcelable("arg_proximity_diagnose");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diagnose_base, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The lookup runs on attach; if there is no activity the fields stay null and the start
        // tap registers nothing.
        initSensor();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        actionText = view.findViewById(R.id.diagnoseActionButton);
        // The start control is shown and wired every time; its tap in onClick arms the sensor and
        // the timed ring.
        actionText.setVisibility(View.VISIBLE);
        actionText.setOnClickListener(this);
        actionText.setText(R.string.otex_start);

        circleProgress = view.findViewById(R.id.circleProgress);
        TextView title = view.findViewById(R.id.diagnoseTitle);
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

    @Override
    public void onResume() {
        super.onResume();
        // Passes a zero duration and no listener; only the action tap starts a run with this
        // fragment as the ring's listener.
        startProgress(circleProgress, 0, null);
    }

    @Override
    public void onPause() {
        stopProgress(circleProgress);
        // Unregisters and zeroes nearCount, so a pass needs a fresh pair of readings after
        // returning; the result and the triggered flag are kept.
        stopSensor();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        } else if (v.getId() == R.id.nextButton) {
            if (result == null) {
                // With no stored pass, code 0 is submitted, with flags that differ from the
                // timer's 4005.
                result = new KeyValuePair("ps", 0, false, true);
            }
            submitResult(result);
        } else if (v.getId() == R.id.diagnoseActionButton) {
            // Each tap registers the listener again and restarts the ring with the full duration;
            // nearCount is not reset here, only on pause.
            actionText.setText("Restart");
            if (sensorManager != null && sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
            startProgress(circleProgress, getProgressDuration(), this);
        }
    }

    public final void stopSensor() {
        nearCount = 0;
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Throwable ignored) {
        }
    }

    public final void initSensor() {
        try {
            if (getActivity() == null) {
                return;
            }
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
        } catch (Exception e) {
            // A failure during lookup submits code 0 at once, before the view exists.
            submitResult(new KeyValuePair("ps", 0, false));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops null, foreign or empty events, so values[0] can be read safely.
        if (event == null || event.values == null || event.sensor.getType() != Sensor.TYPE_PROXIMITY || event.values.length <= 0) {
            return;
        }
        int distance = (int) event.values[0];
        // Counts readings with a positive distance or the sensor's maximum range; passes after more than one
        if (sensor != null && distance > 0 || sensor != null && distance == sensor.getMaximumRange()) {
            // && binds tighter than ||, so each branch needs a sensor. For example, readings 0, 5,
            // 0, 5 with a nonzero range count only the two 5s and pass at the second, and 0.7
            // truncates to 0, so it counts only when the range is 0.
            nearCount++;
            if (nearCount > 1 && !triggered) {
                triggered = true;
                // Stored before the ring completes; submitting it is left to onProgressFinished or
                // the next button.
                result = new KeyValuePair("ps", 1, true);
                completeProgress(circleProgress, getShortProgressDuration());
            }
        }
    }

}
