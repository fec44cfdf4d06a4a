/*
 * Passes a charger check once the device reports AC or USB charging. A ChargingMonitor is
 * registered on the application context at attach and listens for battery-changed broadcasts. On
 * the first AC or USB reading it unregisters itself, swaps the icon and message, stores a passing
 * result and drives the progress to its end quickly. pendingResult ties the receiver, timer, Next
 * button and resume logic together: whichever path submits first sends the pending value, or its
 * own failure result if none was set. newInstance puts the ChargerTest into the arguments, and
 * onCreate reads it back.
 */
package in.dortavel.otex.diagnose.semi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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

import androidx.annotation.Nullable;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.ChargerTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.widget.CircleRoadProgress;

public class ChargerDiagnoseFragment extends DiagnoseFragment implements CircleRoadProgress.ProgressListener {

    public CircleRoadProgress progressView;
    /**
     * getDiagnoseContext returns this, so onViewCreated and onReceive need it non-null, which
     * holds when the fragment comes from newInstance.
     */
    public ChargerTest chargerData;
    /**
     * Null until a plug-in is seen or a submit path fills it; once set, every later submit sends
     * the same object.
     */
    public KeyValuePair pendingResult;
    public ImageView imageView;
    public TextView messageView;
    public ChargingMonitor chargingMonitor;

    public ChargerDiagnoseFragment() {
        // Required empty public constructor
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return chargerData;
    }

    @Override public void onProgressFinished() {
        // The timer ended with no plug-in seen, so it records ("bp", 4005, false). A result
        // already set on detection is submitted instead.
        if (null == pendingResult)
            pendingResult = new KeyValuePair("bp", 4005, false);

        submitResult(pendingResult);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new monitor on every attach, registered and later unregistered on the application
        // context, since a receiver must be unregistered on the Context it was registered with.
        chargingMonitor = new ChargingMonitor();

        Activity activity = getActivity();

        if (activity == null)
            return;

        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once. A
        // device already plugged in is detected here, possibly before any view exists, which is
        // why onReceive null-checks the views.
        chargingMonitor.register(activity.getApplicationContext());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.prevButton)
            goToPrevious();

        else if (view.getId() == R.id.nextButton) {
            // Next pressed with no plug-in seen records ("bp", 4001, false, true); after detection
            // it submits the pass instead.
            if (null == pendingResult)
                pendingResult = new KeyValuePair("bp", 4001, false, true);

            submitResult(pendingResult);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            chargerData = getArguments().getParcelable("arg_charger_diagnose");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diagnose_base, container, false);
    }

    @Override
    public void onDetach() {
        if (null != chargingMonitor) {
            if (null == getActivity()) {
                return;
            }
            chargingMonitor.unregister(getActivity().getApplicationContext());
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        // onResume starts the progress again, in full or in short form depending on pendingResult.
        stopProgress(progressView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After detection the progress runs to its end in the short time, and this fragment, still
        // its listener, then submits the pass.
        if (pendingResult != null)
            completeProgress(progressView, getShortProgressDuration());

        else
            startProgress(progressView, getProgressDuration(), this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.circleProgress);

        TextView diagnoseTitleView = view.findViewById(R.id.diagnoseTitle);
        if (null != diagnoseTitleView)
            diagnoseTitleView.setText(getDiagnoseContext().getTitle());

        messageView = view.findViewById(R.id.diagnoseMessage);
        if (null != messageView)
            messageView.setText(getDiagnoseContext().getMessage());

        imageView = view.findViewById(R.id.image);
        if (null != imageView)
            imageView.setImageResource(getDiagnoseContext().getIconRes());

        Button nextButton = view.findViewById(R.id.nextButton);

        if (null != nextButton) {
            nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            nextButton.setText(getDiagnoseContext().getPositiveText());
            nextButton.setOnClickListener(this);
        }

        Button prevButton = view.findViewById(R.id.prevButton);

        if (null != prevButton) {
            prevButton.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            prevButton.setText(getDiagnoseContext().getNegativeText());
            prevButton.setOnClickListener(this);
        }
    }

    public class ChargingMonitor extends BroadcastReceiver {

        public void register(Context context) {
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        public void unregister(Context context) {
            try {
                // Throwable is swallowed because onReceive and then onDetach can both unregister,
                // and the second call finds no registered receiver.
                context.unregisterReceiver(this);
            } catch (Throwable e) {

            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only battery state changes are of interest
            if (!Intent.ACTION_BATTERY_CHANGED.equals(action))
                return;

            // The extra defaults to -1 when missing and is 0 on battery. Only the AC and USB
            // values count, so with plugged equal to BATTERY_PLUGGED_USB usbCharge is true and
            // detection proceeds, while any other plug type is ignored.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
            boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;

            if (acCharge || usbCharge) {

                // Unregistered first, so later battery broadcasts cannot replace pendingResult or
                // restart the short completion.
                unregister(context);

                if (null != imageView)
                    imageView.setImageResource(R.drawable.ic_charger_2);

                if (null != messageView)
                    messageView.setText(getDiagnoseContext().getHelpText());

                // This pass is what onProgressFinished or the Next button later submits.
                pendingResult = new KeyValuePair("bp", 1, true, false);
                completeProgress(progressView, getShortProgressDuration());
            }
        }
    }

    /**
     * The ChargerTest travels in the arguments bundle under "arg_charger_diagnose", so onCreate
     * can read it back after the fragment is recreated.
     */
    public static ChargerDiagnoseFragment newInstance(ChargerTest diagnose) {
        ChargerDiagnoseFragment fragment = new ChargerDiagnoseFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_charger_diagnose", diagnose);
        fragment.setArguments(args);
        return fragment;
    }
}
