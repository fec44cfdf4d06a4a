/*
 * Runs a power-button check by watching screen state. A receiver for screen-on and screen-off
 * broadcasts is registered when the view is created and removed when it is destroyed. A screen-off
 * marks the screen as having been off, and the next screen-on stores a pass, unregisters the
 * receiver and submits. The progress ring runs from resume to pause, and if it finishes first,
 * onProgressFinished submits code 4005 unless a result is already stored.
 */
package in.dortavel.otex.diagnose.semi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import in.dortavel.otex.diagnose.model.PowerTest;
import in.dortavel.otex.widget.CircleRoadProgress;

public class PowerButtonDiagnoseFragment extends DiagnoseFragment implements ScreenStateListener, CircleRoadProgress.ProgressListener {

    public ScreenWatcher screenWatcher;
    /**
     * Set by the first screen-off and never cleared, so after that any screen-on finishes the
     * test, while a screen-on with no earlier screen-off is ignored.
     */
    public boolean screenWasOff = false;
    public PowerTest powerButtonDiagnose;
    /**
     * Filled only when null by both finishDiagnose and onProgressFinished, so whichever runs first
     * fixes the value both would submit.
     */
    public KeyValuePair result;
    public CircleRoadProgress circleProgress;

    public static PowerButtonDiagnoseFragment newInstance(PowerTest test) {
        PowerButtonDiagnoseFragment fragment = new PowerButtonDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_power_button", test);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return powerButtonDiagnose;
    }

    @Override
    public void onProgressFinished() {
        if (result == null) {
            result = new KeyValuePair("pb", 4005, false);
        }
        submitResult(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            powerButtonDiagnose = getArguments().getParcelable("arg_power_button");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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

        // Only a next button is wired here, and it routes taps to the onClick this class inherits
        // from DiagnoseFragment.
        Button nextButton = view.findViewById(R.id.nextButton);
        if (nextButton != null) {
            nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            nextButton.setText(getDiagnoseContext().getPositiveText());
            nextButton.setOnClickListener(this);
        }

        // Registering with the view rather than on resume keeps broadcasts arriving while the
        // fragment is paused, which turning the screen off normally causes.
        startWatching();
    }

    @Override
    public void onResume() {
        super.onResume();
        startProgress(circleProgress, getProgressDuration(), this);
    }

    @Override
    public void onPause() {
        stopProgress(circleProgress);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The receiver registered with the view goes with it, however the test ended.
        if (screenWatcher != null) {
            screenWatcher.unregister();
        }
        super.onDestroyView();
    }

    public final void startWatching() {
        // Reused if it already exists; it takes the activity as its context, so a host must be
        // attached.
        if (screenWatcher == null) {
            screenWatcher = new ScreenWatcher(getActivity());
        }
        screenWatcher.setListener(this);
        screenWatcher.register();
    }

    public final void finishDiagnose() {
        if (result == null) {
            result = new KeyValuePair("pb", 1, true, false);
        }
        if (screenWatcher != null) {
            screenWatcher.unregister();
        }
        submitResult(result);
    }

    // The test passes when the screen comes back on after having been turned off
    @Override
    public void onScreenOn() {
        if (screenWasOff) {
            finishDiagnose();
        }
    }

    @Override
    public void onScreenOff() {
        screenWasOff = true;
    }

    public class ScreenWatcher {
        public Context context;
        public IntentFilter screenFilter;
        public ScreenStateListener listener;
        public ScreenReceiver screenReceiver;

        public ScreenWatcher(Context context) {
            this.context = context;
            // These two broadcasts are delivered only to receivers registered at runtime, as
            // register does below.
            screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        }

        public void setListener(ScreenStateListener listener) {
            this.listener = listener;
            // A new receiver is created on each setListener call. Register and unregister act only
            // on the latest one, and unregister drops it, so a second unregister does nothing.
            screenReceiver = new ScreenReceiver();
        }

        public void register() {
            // Does nothing until setListener has made a receiver, or after unregister has dropped
            // it.
            if (screenReceiver != null) {
                context.registerReceiver(screenReceiver, screenFilter);
            }
        }

        public void unregister() {
            if (screenReceiver != null) {
                context.unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
        }

        public ScreenStateListener getListener() {
            return listener;
        }

        public class ScreenReceiver extends BroadcastReceiver {

            /**
             * Last screen state this receiver saw, starting as on.
             */
            public boolean screenOn = true;

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with no action or another action are ignored, and each recognised one
                // goes to the watcher's current listener, which must be set.
                if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    screenOn = false;
                    getListener().onScreenOff();
                } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    screenOn = true;
                    getListener().onScreenOn();
                }
            }
        }
    }

}
