/*
 * Runs a shake test on the default accelerometer while a circular progress counts down.
 * onActivityCreated looks up the sensor, onResume registers this fragment as its listener and
 * starts the progress, and onPause unregisters and stops it. Each reading flows from
 * onSensorChanged to handleSensorEvent. The first accepted reading over the configured threshold
 * calls finishDiagnose, which stores a pass and shortens the progress. Whatever result holds is
 * submitted by the next button or when the progress ends, with code 4005 and false if no shake was
 * seen.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.AccelerometerDiagnoseData;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.widget.CircleRoadProgress;

public class AccelerometerDiagnoseFragment extends DiagnoseFragment
        implements SensorEventListener, CircleRoadProgress.ProgressListener {

    public AccelerometerDiagnoseData diagnoseData;
    /**
     * Stays null until finishDiagnose runs. onProgressFinished and onClick only fill in the 4005
     * default while it is still null, so a recorded pass is never overwritten.
     */
    public KeyValuePair result;


    public SensorManager sensorManager;
    public Sensor accelerometer;

    /**
     * Set in onActivityCreated, so the 200 ms window also covers the moment right after the
     * activity is created, and readings over the threshold in that span are ignored.
     */
    public long lastShakeTime;
    public CircleRoadProgress progress;

    public static AccelerometerDiagnoseFragment newInstance(AccelerometerDiagnoseData data) {
        AccelerometerDiagnoseFragment fragment = new AccelerometerDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_accelerometer_diagnose", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onProgressFinished() {
        // Null here means no reading passed the threshold before the progress ended.
        if(result == null) {
            result = new KeyValuePair("sacc", 4005, false);
        }
        submitResult(result);
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return diagnoseData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diagnose_base, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        stopProgress(progress);
    }

    @Override
    public void onResume() {
        super.onResume();

        // accelerometer is only set when sensorManager was non-null in onActivityCreated, so
        // sensorManager needs no separate check here. With no sensor, code 4003 is submitted at
        // once, and the progress is still started below.
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            submitResult(new KeyValuePair("sacc", 4003, false));
        }

        startProgress(progress, getProgressDuration(), this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.circleProgress);
        TextView textTitle = view.findViewById(R.id.diagnoseTitle);
        if (textTitle != null) {
            textTitle.setText(getDiagnoseContext().getTitle());
        }

        TextView textMessage = view.findViewById(R.id.diagnoseMessage);
        if (textMessage != null) {
            textMessage.setText(getDiagnoseContext().getMessage());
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

        Button previousButton = view.findViewById(R.id.prevButton);
        if (previousButton != null) {
            previousButton.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            previousButton.setText(getDiagnoseContext().getNegativeText());
            previousButton.setOnClickListener(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            // onActivityCreated runs before onResume, so both fields are ready by the time
            // onResume registers the listener.
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }

        lastShakeTime = System.currentTimeMillis();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            handleSensorEvent(event);
        }
    }

    public final void handleSensorEvent(SensorEvent event) {
        final float gX = event.values[0];
        final float gY = event.values[1];
        final float gZ = event.values[2];

        final long timestamp = System.currentTimeMillis();

        // Squared acceleration in units of g squared
        float gForce = (gX * gX + gY * gY + gZ * gZ) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);

        // Because gForce is squared, the threshold is in g squared. Example: a device lying still
        // reads about (0, 0, 9.81), which gives about 1. A reading of (19.6, 0, 9.81) gives (384.2
        // + 96.2) / 96.2, about 5, which passes a threshold of 4 (a magnitude of 2 g).
        if (gForce >= diagnoseData.getShakeThreshold()) {
            // Ignore readings less than 200 ms after the last shake
            if ((timestamp - lastShakeTime) < 200) {
                return;
            }

            // Only accepted shakes move lastShakeTime; ignored readings leave it alone. Example:
            // with lastShakeTime 1000, a reading at 1150 returns early (150 < 200), while one at
            // 1250 gets here.
            lastShakeTime = timestamp;

            finishDiagnose();
        }
    }

    /**
     * Unregisters first so no later reading can run this again, then shortens the progress to
     * getShortProgressDuration so the screen ends soon after the shake.
     */
    public final void finishDiagnose() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        completeProgress(progress, getShortProgressDuration());

        // Stored but not submitted here. The next button or onProgressFinished submits it.
        result = new KeyValuePair("sacc", 1, true, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read here because onViewCreated, which runs later, reaches diagnoseData through
            // getDiagnoseContext.
            diagnoseData = getArguments().getParcelable("arg_accelerometer_diagnose");
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        } else if (v.getId() == R.id.nextButton) {
            // Same default as onProgressFinished, so pressing next before any shake submits code
            // 4005 with false.
            if(result == null) {
                result = new KeyValuePair("sacc", 4005, false);
            }
            submitResult(result);
        }
    }

    /**
     * Required by SensorEventListener; accuracy changes have no effect on the test.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
