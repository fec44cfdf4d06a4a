/*
 * Runs a timed gyroscope check. The sensor is looked up once the activity exists, then registered
 * on resume alongside the progress ring and unregistered on pause. Each reading raises per-axis
 * running maxima, and once all three exceed the model's threshold, completeDiagnose stops
 * listening, shortens the ring and stores a pass. The stored result is submitted only by
 * onProgressFinished or the next button, and each falls back to code 4005 when nothing was stored.
 * With no sensor, resume submits code 4003 at once.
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
import in.dortavel.otex.diagnose.model.SensorTest;
import in.dortavel.otex.widget.CircleRoadProgress;

public class GyroscopeDiagnoseFragment extends DiagnoseFragment implements SensorEventListener, CircleRoadProgress.ProgressListener {

    public CircleRoadProgress circleProgress;
    public SensorManager sensorManager;
    public Sensor sensor;
    /**
     * Read from the arguments in onCreate and null without them, yet onViewCreated and
     * onSensorChanged both dereference it, so instances must come from newInstance.
     */
    public SensorTest diagnose;
    /**
     * Highest truncated reading per axis. They start at zero and are never reset, so only positive
     * readings move them, and values seen before a pause still count after resume.
     */
    public int maxX, maxY, maxZ;
    /**
     * Null until a pass is stored, which makes the timer and the next button fall back to code
     * 4005.
     */
    public KeyValuePair result;

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return diagnose;
    }

    @Override
    public void onProgressFinished() {
        if (result == null) {
            result = new KeyValuePair("sg", 4005, false);
        }
        submitResult(result);
    }

    public static GyroscopeDiagnoseFragment newInstance(SensorTest test) {
        GyroscopeDiagnoseFragment fragment = new GyroscopeDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_gyroscope_diagnose", test);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            diagnose = getArguments().getParcelable("arg_gyroscope_diagnose");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // The fragment lifecycle runs this before onResume, so the sensor is already known
            // when onResume chooses between registering and failing.
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diagnose_base, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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
        // Registered on every resume and removed in onPause, so readings arrive only while the
        // fragment is in the foreground.
        if (sensor != null && sensorManager != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            // No gyroscope or no sensor service: code 4003 goes out at once, though the ring is
            // still started below.
            submitResult(new KeyValuePair("sg", 4003, false));
        }
        startProgress(circleProgress, getProgressDuration(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        stopProgress(circleProgress);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        } else if (v.getId() == R.id.nextButton) {
            // Same fallback as onProgressFinished: a tap before the axes pass submits 4005, a tap
            // after submits the stored pass.
            if (result == null) {
                result = new KeyValuePair("sg", 4005, false);
            }
            submitResult(result);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2; with a threshold
        // of 2, an axis passes only once a reading reaches 3.0.
        final int x = (int) event.values[0];
        final int y = (int) event.values[1];
        final int z = (int) event.values[2];

        maxX = maxX < x ? x : maxX;
        maxY = maxY < y ? y : maxY;
        maxZ = maxZ < z ? z : maxZ;

        System.out.println("Data X: " + maxX);
        System.out.println("Data Y: " + maxY);
        System.out.println("Data Z: " + maxZ);

        // Passes once every axis has exceeded the configured threshold
        int threshold = diagnose.getSensorValue();
        if (maxX > threshold && maxY > threshold && maxZ > threshold) {
            // The maxima never fall, so every later event also passes this test and calls
            // completeDiagnose again until the listener is gone.
            completeDiagnose();
        }
    }

    /**
     * Stops the listener and finishes the ring within the short duration; it stores the pass but
     * leaves submitting it to others.
     */
    public final void completeDiagnose() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        completeProgress(circleProgress, getShortProgressDuration());
        // Overwrites any earlier result, unlike onProgressFinished and the next button, which keep an existing
        // one.
        result = new KeyValuePair("sg", 1, true, false);
    }

}
