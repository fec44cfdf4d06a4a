/*
 * Checks the back key by swapping the activity window's callback for a proxy while this fragment
 * is resumed. installCallback, called from onResume, saves the current callback and installs a
 * WindowCallbackWrapper. The wrapper sends back key events to handleBackKey and passes every other
 * event to the saved callback. The first back event stores a pass, puts the saved callback back
 * and shortens the progress. onPause also puts it back, so the proxy is removed whenever the
 * fragment leaves the resumed state. The next button or the end of the progress submits result,
 * which defaults to code 4005 with false.
 */
package in.dortavel.otex.diagnose.semi;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.WindowCallbackWrapper;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.BackButtonDiagnoseData;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.widget.CircleRoadProgress;

public class BackButtonDiagnoseFragment extends DiagnoseFragment
        implements CircleRoadProgress.ProgressListener {

    public BackButtonDiagnoseData diagnoseData;
    public CircleRoadProgress progress;
    public KeyValuePair result;

    /**
     * The window callback found at install time; restoreCallback writes it back.
     */
    public Window.Callback originalCallback;

    public static BackButtonDiagnoseFragment newInstance(BackButtonDiagnoseData data) {
        BackButtonDiagnoseFragment fragment = new BackButtonDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_back_button", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onProgressFinished() {
        // Null here means no back press reached handleBackKey before the progress ended.
        if(result == null) {
            result = new KeyValuePair("bb", 4005, false);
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
        // Restored before super.onPause so the activity's own key handling is back in place as the
        // fragment leaves the screen.
        restoreCallback();

        stopProgress(progress);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        installCallback();

        startProgress(progress, getProgressDuration(), this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            diagnoseData = getArguments().getParcelable("arg_back_button");
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        } else if (v.getId() == R.id.nextButton) {
            // Same default as onProgressFinished, so pressing next before any back press submits
            // code 4005 with false.
            if(result == null) {
                result = new KeyValuePair("bb", 4005, false);
            }
            submitResult(result);
        }
    }

    /**
     * Returns true only for KEYCODE_BACK, so the proxy consumes that event and the activity never
     * sees that back press or navigates away. The original callback is restored at once, so later
     * key events, including the matching key-up, go straight to the activity's callback.
     */
    public final boolean handleBackKey(int keyCode) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
            restoreCallback();

            // Stored until the next button or onProgressFinished submits it.
            result = new KeyValuePair("bb", 1, true);

            completeProgress(progress, getShortProgressDuration());
        }

        return handled;
    }

    public final void installCallback() {
        try {
            if (getActivity() == null) {
                return;
            }

            // Must be paired with restoreCallback. A second install without a restore in between
            // would save the proxy instead of the activity's callback, and the onResume/onPause
            // pairing keeps the two calls balanced.
            originalCallback = getActivity().getWindow().getCallback();

            // Intercepts key events before the activity sees them
            final Window.Callback proxyCallback = new WindowCallbackWrapper(originalCallback) {
                @Override public boolean dispatchKeyEvent(KeyEvent event) {
                    int keyCode = event.getKeyCode();

                    final boolean keyHandled;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            keyHandled = handleBackKey(keyCode);
                            break;
                        default:
                            keyHandled = false;
                    }

                    // A true result from handleBackKey short-circuits the chain. Otherwise the
                    // event reaches the wrapped original callback unchanged.
                    return keyHandled || super.dispatchKeyEvent(event);
                }
            };

            getActivity().getWindow().setCallback(proxyCallback);

        } catch (Throwable error) {
            error.printStackTrace();
        }

    }

    public final void restoreCallback() {
        try {
            if (getActivity() == null) {
                return;
            }

            final Window window = getActivity().getWindow();
            // The identity check makes this a no-op once the saved callback is in place, so
            // calling it from both handleBackKey and onPause does no harm.
            if (originalCallback != window.getCallback()) {
                window.setCallback(originalCallback);
            }
        } catch (Throwable ignored) {
        }

    }
}
