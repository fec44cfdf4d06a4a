/*
 * onResume registers for accelerometer and magnetic readings, and onSensorChanged turns each pair
 * into a heading and shows it. The passing result is set only while result is still null. When the
 * progress ring ends, the held result is submitted, with a failing code if none is held. onPause
 * drops the listeners so no readings arrive while the screen is hidden.
 */
package in.dortavel.otex.diagnose.semi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.CompassTest;

/**
 * Passes once the compass shows the heading the test asks for ("caz", degrees from north), within
 * TOLERANCE degrees. The heading comes from the accelerometer and the magnetic field sensor; a
 * device without them reports 4003, time out 4005.
 */
public class CompassDiagnoseFragment extends DiagnoseFragment implements SensorEventListener {

    public static final int TOLERANCE = 15;

    public SensorManager sensorManager;
    /**
     * The latest accelerometer and magnetic readings, copied on each event. Both must be present
     * before a heading can be worked out.
     */
    public float[] gravity;
    public float[] geomagnetic;
    public KeyValuePair result;

    public static CompassDiagnoseFragment newInstance(CompassTest test) {
        CompassDiagnoseFragment fragment = new CompassDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_DIAGNOSE_TEST, test);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorManager = (SensorManager) requireContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null || magnetic == null) {
            // Sets the failing result before running the ring to its end, so onProgressFinished
            // submits 4003 instead of the time-out code.
            result = new KeyValuePair(getDiagnoseContext().getKey(), 4003, false);
            completeProgress(baseProgress, getShortProgressDuration());
            return;
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Cloned because the platform may reuse the event's values array for later events.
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
        // The azimuth arrives in radians from -π to π. Adding 360 before % 360 maps it to 0..359:
        // for example, -30.4° rounds to -30 and becomes 330.
        int heading = ((int) Math.round(Math.toDegrees(orientation[0])) + 360) % 360;
        ((TextView) requireView().findViewById(R.id.diagnoseHelp)).setText(heading + "\u00B0");
        // Distance on the circle, so 355 and 5 are 10 apart.
        int distance = Math.abs(heading - ((CompassTest) getDiagnoseContext()).getHeading()) % 360;
        // The null check stops later readings from passing again after the first match. Example:
        // target 350 and heading 5 give a distance of 345, and min(345, 15) = 15, which is within
        // TOLERANCE.
        if (result == null && Math.min(distance, 360 - distance) <= TOLERANCE) {
            result = new KeyValuePair(getDiagnoseContext().getKey(), 1, true);
            sensorManager.unregisterListener(this);
            completeProgress(baseProgress, getShortProgressDuration());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onProgressFinished() {
        submitResult(result != null ? result : new KeyValuePair(getDiagnoseContext().getKey(), 4005, false));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextButton) {
            // Pressing Next before a match submits 4001 with the fourth argument true, unlike the
            // time-out path.
            submitResult(result != null ? result : new KeyValuePair(getDiagnoseContext().getKey(), 4001, false, true));
        } else if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }
}
