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

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.CompassTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.widget.CircleRoadProgress;

/**
 * Passes once the compass shows the heading the test asks for ("caz", degrees from north), within
 * TOLERANCE degrees. The heading comes from the accelerometer and the magnetic field sensor; a
 * device without them reports 4003, time out 4005.
 */
public class CompassDiagnoseFragment extends DiagnoseFragment implements SensorEventListener, CircleRoadProgress.ProgressListener {

    public static final int TOLERANCE = 15;

    public CompassTest compassTest;
    public CircleRoadProgress progressView;
    public TextView messageView;
    public SensorManager sensorManager;
    public float[] gravity;
    public float[] geomagnetic;
    public KeyValuePair result;

    public static CompassDiagnoseFragment newInstance(CompassTest test) {
        CompassDiagnoseFragment fragment = new CompassDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_compass_diagnose", test);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return compassTest;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            compassTest = getArguments().getParcelable("arg_compass_diagnose");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diagnose_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.circleProgress);
        ((TextView) view.findViewById(R.id.diagnoseTitle)).setText(compassTest.getTitle());
        ((TextView) view.findViewById(R.id.diagnoseMessage)).setText(compassTest.getMessage());
        ((ImageView) view.findViewById(R.id.image)).setImageResource(compassTest.getIconRes());
        messageView = view.findViewById(R.id.diagnoseHelp);
        Button nextButton = view.findViewById(R.id.nextButton);
        nextButton.setVisibility(compassTest.isPrimaryEnabled() ? View.VISIBLE : View.GONE);
        nextButton.setText(compassTest.getPositiveText());
        nextButton.setOnClickListener(this);
        Button prevButton = view.findViewById(R.id.prevButton);
        prevButton.setVisibility(compassTest.isSecondaryEnabled() ? View.VISIBLE : View.GONE);
        prevButton.setText(compassTest.getNegativeText());
        prevButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        startProgress(progressView, getProgressDuration(), this);
        sensorManager = (SensorManager) requireContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null || magnetic == null) {
            result = new KeyValuePair(compassTest.getKey(), 4003, false);
            completeProgress(progressView, getShortProgressDuration());
            return;
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        stopProgress(progressView);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }
        float[] rotation = new float[9];
        if (gravity == null || geomagnetic == null
                || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        int heading = ((int) Math.round(Math.toDegrees(orientation[0])) + 360) % 360;
        messageView.setText(heading + "\u00B0");
        // Distance on the circle, so 355 and 5 are 10 apart.
        int distance = Math.abs(heading - compassTest.getHeading()) % 360;
        if (result == null && Math.min(distance, 360 - distance) <= TOLERANCE) {
            result = new KeyValuePair(compassTest.getKey(), 1, true);
            sensorManager.unregisterListener(this);
            completeProgress(progressView, getShortProgressDuration());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onProgressFinished() {
        submitResult(result != null ? result : new KeyValuePair(compassTest.getKey(), 4005, false));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextButton) {
            submitResult(result != null ? result : new KeyValuePair(compassTest.getKey(), 4001, false, true));
        } else if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }
}
