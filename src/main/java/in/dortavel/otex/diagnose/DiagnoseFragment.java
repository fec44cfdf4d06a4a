/*
 * Provides the base test screen and the shared helpers that every test screen uses. A screen reads
 * its test from the arguments, runs a progress ring while resumed, and reports through
 * submitResult or publishResults to the parent ExchangeManager, which moves on to the next screen;
 * goToPrevious asks it to step back. The permission and app-op checks, the settings shortcut and
 * the camera-photo request are helpers for subclasses, and photo outcomes are delivered to
 * imageUploadListener.
 */
package in.dortavel.otex.diagnose;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import in.dortavel.otex.ExchangeManager;
import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.listener.OnImageUploaded;
import in.dortavel.otex.widget.CircleRoadProgress;
import in.dortavel.udid_core.device.PermissionChecker;

import java.util.ArrayList;

/**
 * Base of every test screen. Results go to the parent ExchangeManager, which runs the batch. A
 * test with no screen of its own shows this one: title, message and image with a ring for the
 * test's duration; the ring's end reports 4005, Next reports a skip (4001).
 */
public class DiagnoseFragment extends Fragment implements View.OnClickListener,
        CircleRoadProgress.ProgressListener {

    /**
     * Argument under which ExchangeManager hands a test to a screen that has no arguments.
     */
    public static final String ARG_DIAGNOSE_TEST = "arg_diagnose_test";
    /**
     * Request code of the photo request; onActivityResult reacts only to it.
     */
    public static final int REQUEST_IMAGE = 4101;

    /** Set only when this base screen is shown, so subclasses' own views are left alone. */
    public CircleRoadProgress baseProgress;
    /**
     * Hears whether a photo was taken; it may stay null, and then outcomes are dropped.
     */
    public OnImageUploaded imageUploadListener;

    public DiagnoseFragment() {
    }

    public DiagnoseTest getDiagnoseContext() {
        // Null when the screen has no arguments; the methods that read the test require it to be
        // set.
        return getArguments() == null ? null : getArguments().getParcelable(ARG_DIAGNOSE_TEST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnose_base, container, false);
        DiagnoseTest test = getDiagnoseContext();
        baseProgress = view.findViewById(R.id.circleProgress);
        ((TextView) view.findViewById(R.id.diagnoseTitle)).setText(test.getTitle());
        ((TextView) view.findViewById(R.id.diagnoseMessage)).setText(test.getMessage());
        ((TextView) view.findViewById(R.id.diagnoseHelp)).setText(test.getHelpText());
        ((ImageView) view.findViewById(R.id.image)).setImageResource(test.getIconRes());
        Button next = view.findViewById(R.id.nextButton);
        // Each button is shown only when the test enables it.
        next.setVisibility(test.isPrimaryEnabled() ? View.VISIBLE : View.GONE);
        next.setText(test.getPositiveText());
        next.setOnClickListener(this);
        Button prev = view.findViewById(R.id.prevButton);
        prev.setVisibility(test.isSecondaryEnabled() ? View.VISIBLE : View.GONE);
        prev.setText(test.getNegativeText());
        prev.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (baseProgress != null) {
            // Starts the ring from empty on every resume, so a screen that was paused runs its
            // full duration again.
            startProgress(baseProgress, getProgressDuration(), this);
        }
    }

    @Override
    public void onPause() {
        if (baseProgress != null) {
            // Stopping here keeps a paused screen from reporting a timeout while it is hidden.
            stopProgress(baseProgress);
        }
        super.onPause();
    }

    /**
     * Hands one result to the runner, which moves on. May be called from any thread; a null pair
     * moves on with no result, and only the first report of a screen counts.
     */
    public void submitResult(KeyValuePair pair) {
        ArrayList<KeyValuePair> pairs = new ArrayList<>();
        if (pair != null) {
            pairs.add(pair);
        }
        // Even an empty list is sent, because ExchangeManager moves on for any report.
        publishResults(pairs);
    }

    /**
     * Hands all results of this test to the runner at once; an empty list still moves on.
     */
    public void publishResults(ArrayList<KeyValuePair> pairs) {
        Fragment parent = getParentFragment();
        // With any other parent the results are dropped and nothing moves on.
        if (parent instanceof ExchangeManager) {
            ((ExchangeManager) parent).onTestResult(this, pairs);
        }
    }

    /**
     * Asks the runner to show the test before this one.
     */
    public void goToPrevious() {
        Fragment parent = getParentFragment();
        if (parent instanceof ExchangeManager) {
            ((ExchangeManager) parent).showPrevious(this);
        }
    }

    /**
     * The test's full time ("td"), in ms.
     */
    public long getProgressDuration() {
        return getDiagnoseContext().getDurationMillis();
    }

    /**
     * The short time ("trd") in which the ring finishes once a result is known, in ms.
     */
    public long getShortProgressDuration() {
        return getDiagnoseContext().getReminderMillis();
    }

    /**
     * Runs the ring from empty over durationMs; the listener (may be null) hears its end.
     */
    public void startProgress(CircleRoadProgress view, long durationMs, CircleRoadProgress.ProgressListener listener) {
        if (view != null) {
            // A null view does nothing here, and the same holds for stop and complete.
            view.start(durationMs, listener);
        }
    }

    /**
     * Stops the ring without telling its listener.
     */
    public void stopProgress(CircleRoadProgress view) {
        if (view != null) {
            view.stop();
        }
    }

    /**
     * Runs the ring to its end within durationMs; then the listener of the last startProgress is
     * told, never before this call returns.
     */
    public void completeProgress(CircleRoadProgress view, long durationMs) {
        if (view != null) {
            view.complete(durationMs);
        }
    }

    /**
     * The ring's end: nothing was detected in time.
     */
    @Override
    public void onProgressFinished() {
        // Reports code 4005 for this test's key through the same path as any result; if another
        // report already counted, the runner drops this one.
        submitResult(new KeyValuePair(getDiagnoseContext().getKey(), 4005, false));
    }

    @Override
    public void onClick(View view) {
        // Next and Prev are the only clicks handled; clicks on other views do nothing.
        if (view.getId() == R.id.nextButton) {
            submitResult(new KeyValuePair(getDiagnoseContext().getKey(), 4001, false, true));
        } else if (view.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }

    public boolean hasPermission(String permission) {
        return PermissionChecker.hasPermission(getContext(), permission);
    }

    /**
     * Whether the app op (an AppOpsManager op code) lets this app run it: some systems block
     * through app ops while the permission itself shows as granted. Unknown means granted.
     */
    public boolean isPermissionGranted(FragmentActivity activity, int appOp) {
        try {
            AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow is looked up by reflection, so an unknown op code, a missing method
            // or any other failure lands in the catch.
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(appOps, appOp, Process.myUid(), activity.getPackageName());
            // Only MODE_ALLOWED counts; ignored, errored or default modes give false.
            return (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Opens this app's page in the system settings.
     */
    public void showPermissionSettings() {
        if (getContext() != null) {
            // Needs a context, so nothing opens while the screen is detached.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null)));
        }
    }

    /**
     * From sdkLevel on, whether the app ops let the camera run while its permission is granted.
     */
    public boolean hasSettingAccess(FragmentActivity activity, int sdkLevel) {
        // Below sdkLevel the check is skipped and access is assumed.
        if (Build.VERSION.SDK_INT < sdkLevel) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Checks the camera op by its string name for this app's uid and package.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_CAMERA, Process.myUid(), activity.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    public void requestSettingAccess() {
        showPermissionSettings();
    }

    public void setImageUploadListener(OnImageUploaded listener) {
        this.imageUploadListener = listener;
    }

    /**
     * Asks the camera app for a photo of what the ranges describe; the listener hears whether
     * one was taken. The screen keeps the pending result and submits it itself.
     */
    public void requestImage(String rangesJson, KeyValuePair pending) {
        try {
            // startActivityForResult throws ActivityNotFoundException when no app handles the
            // capture intent.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE);
        } catch (Exception e) {
            // No camera app
            if (imageUploadListener != null) {
                imageUploadListener.onImageUploaded(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && imageUploadListener != null) {
            // RESULT_OK gives true; a cancelled capture or any other code gives false.
            imageUploadListener.onImageUploaded(resultCode == Activity.RESULT_OK);
        }
    }
}
