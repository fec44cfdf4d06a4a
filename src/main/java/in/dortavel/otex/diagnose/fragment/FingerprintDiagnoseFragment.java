/*
 * Runs a fingerprint check as one step of a diagnose flow and reports the outcome as a
 * KeyValuePair through submitResult. On resume it starts a FingerprintChecker scan and a timed
 * progress animation. The checker calls back through DiagnoseListener, and each callback either
 * stores a state and finishes the progress early, shows one of three dialogs, or submits a result
 * at once. When the progress ends, onProgressFinished submits the stored state. The state and the
 * dialog fields are shared by these callbacks and by the dialog buttons, and startListening clears
 * both the dialogs and any earlier checker before a new scan.
 */
package in.dortavel.otex.diagnose.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.DiagnoseListener;
import in.dortavel.otex.diagnose.FingerprintChecker;
import in.dortavel.otex.diagnose.model.BatteryDiagnoseContext;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.widget.AlertDialogFragment;
import in.dortavel.otex.widget.CircleRoadProgress;

public class FingerprintDiagnoseFragment extends DiagnoseFragment implements DiagnoseListener, CircleRoadProgress.ProgressListener {

    /**
     * Read from the arguments in onCreate and returned by getDiagnoseContext; onViewCreated reads
     * its title, texts, icon and button flags, so it stays null if the fragment was created
     * without arguments.
     */
    public BatteryDiagnoseContext diagnoseContext;
    public CircleRoadProgress progressView;

    public AlertDialogFragment instructionDialog;
    public AlertDialogFragment noEnrollDialog;
    public AlertDialogFragment authErrorDialog;
    /**
     * Result that onProgressFinished submits; it stays null until a successful scan or a lockout
     * sets it.
     */
    public KeyValuePair state;
    /**
     * Replaced by a new instance on every startListening call and cancelled in onPause.
     */
    public FingerprintChecker fingerprintChecker;

    public static FingerprintDiagnoseFragment newInstance(BatteryDiagnoseContext context) {
        Bundle args = new Bundle();
        FingerprintDiagnoseFragment fragment = new FingerprintDiagnoseFragment();
        // The key must match the one onCreate reads, or diagnoseContext stays null.
        args.putParcelable("arg_battery_diagnose_context", context);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            diagnoseContext = getArguments().getParcelable("arg_battery_diagnose_context");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diagnose_base, container, false);
    }

    @Override
    public void onPause() {
        // The progress timer and the scan are stopped while paused; onResume starts both again
        // with a new listening attempt.
        stopProgress(progressView);
        if (fingerprintChecker != null) {
            fingerprintChecker.cancel();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a granted first result for this request code starts a scan; a denied or empty
        // result is ignored, and the progress timer keeps running toward its default result.
        if (requestCode == 1298) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v("Qc", "Permission Granted");
                startListening();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before Android M the test submits 4003 and returns before startProgress, so no scan or
        // timer is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            submitResult(new KeyValuePair("fp", 4003, false, false));
            return;
        }

        startListening();
        // The scan starts before the progress, and this fragment is passed as the listener so
        // onProgressFinished runs when the duration ends.
        startProgress(progressView, getProgressDuration(), this);
    }

    @Override
    public void onClick(View v) {
        // The next button submits 4001 at once, without waiting for the scan or the progress.
        if (v.getId() == R.id.nextButton) {
            submitResult(new KeyValuePair("fp", 4001, false, true));
        }
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }

    @Override
    public void onError(int status, CharSequence msg) {
        // On lockout the code-0 state is stored and the progress is finished over the short
        // duration, so onProgressFinished then submits it; any other error code shows the dialog
        // whose Retry starts a new scan.
        if (status == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || status == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
            state = new KeyValuePair("fp", 0, false);
            completeProgress(progressView, getShortProgressDuration());
        } else {
            showAuthErrorDialog();
        }
    }

    @Override
    public void onHelp(int status, CharSequence msg) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored here so that onResume, onPause and the dialog buttons can drive the progress
        // after the view exists.
        progressView = view.findViewById(R.id.circleProgress);

        final TextView tvDiagnoseTitle = view.findViewById(R.id.diagnoseTitle);
        if (tvDiagnoseTitle != null) {
            tvDiagnoseTitle.setText(getDiagnoseContext().getTitle());
        }
        final TextView tvDiagnoseMessage = view.findViewById(R.id.diagnoseMessage);
        if (tvDiagnoseMessage != null) {
            tvDiagnoseMessage.setText(getDiagnoseContext().getMessage());
        }
        final ImageView ivImage = view.findViewById(R.id.image);
        if (ivImage != null) {
            ivImage.setImageResource(getDiagnoseContext().getIconRes());
        }
        final Button nextButton = view.findViewById(R.id.nextButton);
        if (nextButton != null) {
            // The visibility of each button follows its flag in the context, and both buttons send
            // their clicks to onClick.
            nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            nextButton.setText(getDiagnoseContext().getPositiveText());
            nextButton.setOnClickListener(this);
        }

        final Button prevButton = view.findViewById(R.id.prevButton);
        if (prevButton != null) {
            prevButton.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            prevButton.setText(getDiagnoseContext().getNegativeText());
            prevButton.setOnClickListener(this);
        }

    }

    @Override
    public void onNoSensor() {
        // Reports the same 4003 result as the pre-M path in onResume.
        submitResult(new KeyValuePair("fp", 4003, false, false));
    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onNoFingerprint() {
        // A scan that finds no enrolled fingerprint leads to the dialog that offers Settings or
        // Cancel.
        showNoEnrollDialog();
    }

    @Override
    public void onNotRecognised() {
        showAuthErrorDialog();
    }

    @Override
    public void onListening() {
        // The instruction dialog appears once the checker reports that it is listening.
        showInstructionDialog();
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onRecognised() {
        handleSuccess();
    }

    @Override
    public void onProgressFinished() {
        // If the progress runs out before success or lockout has set a state, the default 4005 is
        // submitted; for example, a user who never touches the sensor gets 4005.
        if (state == null) {
            state = new KeyValuePair("fp", 4005, false);
        }
        submitResult(state);
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return diagnoseContext;
    }

    public void startListening() {
        // Without an attached, live activity there is no context for the checker and no fragment
        // manager for the dialogs, so nothing is started.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        dismissDialogs();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A scan still listening, as on Retry, is stopped before the new one starts.
            if (fingerprintChecker != null) {
                fingerprintChecker.cancel();
            }
            fingerprintChecker = new FingerprintChecker(getContext(), this);
            // An exception from authenticate is printed and shows the error dialog, so the user
            // can retry or cancel instead of waiting out the progress.
            try {
                fingerprintChecker.authenticate();
            } catch (Exception e) {
                e.printStackTrace();
                showAuthErrorDialog();
            }
        }
    }


    /**
     * Each field is set to null after its dialog is dismissed, so the show methods later build a
     * fresh dialog instead of reusing a dismissed one.
     */
    public final void dismissDialogs() {
        if (instructionDialog != null) {
            instructionDialog.dismissAllowingStateLoss();
            instructionDialog = null;
        }
        if (noEnrollDialog != null) {
            noEnrollDialog.dismissAllowingStateLoss();
            noEnrollDialog = null;
        }
        if (authErrorDialog != null) {
            authErrorDialog.dismissAllowingStateLoss();
            authErrorDialog = null;
        }
    }

    public final void showInstructionDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (instructionDialog != null) {
            instructionDialog.dismissAllowingStateLoss();
            instructionDialog = null;
        }
        // The instruction dialog has only a positive "OK" button; pressing it sets the progress
        // view back to 0.
        instructionDialog = AlertDialogFragment.newInstance(getString(R.string.otex_fingerprint_instruction), "", "OK", "", false);
        instructionDialog.setListener(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public boolean onPositiveClick() {
                instructionDialog.dismissAllowingStateLoss();
                progressView.setProgress(0.0F);
                return true;
            }

            @Override
            public void onNegativeClick() {
                instructionDialog.dismissAllowingStateLoss();
            }
        });
        final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Added through the activity's fragment manager, with state loss allowed, so the dialog
        // can be shown even after the activity has saved its state.
        fragmentTransaction.add(instructionDialog, "dialog_fdf");
        fragmentTransaction.commitAllowingStateLoss();
    }

    public final void showNoEnrollDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (noEnrollDialog != null) {
            noEnrollDialog.dismissAllowingStateLoss();
            noEnrollDialog = null;
        }
        noEnrollDialog = AlertDialogFragment.newInstance(getString(R.string.otex_no_fingerprint_enrolled),
               "","Settings","Cancel", false);
        noEnrollDialog.setListener(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public boolean onPositiveClick() {
                noEnrollDialog.dismissAllowingStateLoss();
                progressView.setProgress(0.0F);
                // The general Settings screen opens over this fragment; coming back runs onPause
                // and then onResume, which start a new scan and a new progress.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                return true;
            }

            @Override
            public void onNegativeClick() {
                noEnrollDialog.dismissAllowingStateLoss();
                // Cancel submits the code-0 result at once, without waiting for the progress.
                submitResult(new KeyValuePair("fp", 0, false, false));
            }
        });
        // The activity is checked again just before the transaction, because getActivity is needed
        // to reach the fragment manager.
        if (getActivity() == null) {
            return;
        }
        final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(noEnrollDialog, "dialog_nfdf");
        fragmentTransaction.commitAllowingStateLoss();
    }

    public final void handleSuccess() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        dismissDialogs();
        // This state is what onProgressFinished later reports; dialogs are dismissed first so none
        // stays over the finishing progress.
        state = new KeyValuePair("fp", 1, true);
        // The short duration makes the progress finish quickly, and onProgressFinished then
        // submits the success state set just above.
        completeProgress(progressView, getShortProgressDuration());
    }

    public final void showAuthErrorDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (authErrorDialog != null) {
            authErrorDialog.dismissAllowingStateLoss();
            authErrorDialog = null;
        }
//        Negative button - Cancel
//        Positive button - Retry
        authErrorDialog = AlertDialogFragment.newInstance("Authentication Error",
                getString(R.string.otex_fingerprint_auth_error), "Retry","Cancel", false);
        authErrorDialog.setListener(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public boolean onPositiveClick() {
                // Retry calls startListening, which dismisses any open dialogs, cancels the old
                // checker and creates a new one; the progress timer is not restarted.
                authErrorDialog.dismissAllowingStateLoss();
                startListening();
                return true;
            }

            @Override
            public void onNegativeClick() {
                authErrorDialog.dismissAllowingStateLoss();
                // Cancel ends the test with the same code-0 result as the Cancel button in the
                // no-enrollment dialog.
                submitResult(new KeyValuePair("fp", 0, false, false));
            }
        });
        if (getActivity() == null) {
            return;
        }
        final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(authErrorDialog, "dialog_aedf");
        fragmentTransaction.commitAllowingStateLoss();
    }

}
