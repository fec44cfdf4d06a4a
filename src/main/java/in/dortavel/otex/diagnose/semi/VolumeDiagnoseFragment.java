/*
 * Checks the hardware volume keys. While HeadsetMonitor.isNoInputDevice() reports true, it wraps
 * the activity window's callback to catch volume-up and volume-down events, tints each arrow image
 * once its key is seen, and runs a timed progress. Seeing both keys records a "vb" result of 1 and
 * shortens the progress. When the progress ends it submits lastResult, or code 4005 if nothing was
 * recorded. A wired or Bluetooth headset, whether already present or connected later, stops the
 * progress and shows an alert; dismissing the alert restarts the test. onPause must restore the
 * window callback, stop the progress, release the monitor and dismiss the alert.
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
import androidx.fragment.app.FragmentTransaction;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.ViewUtils;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.HeadsetMonitor;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.VolumeDiagnoseData;
import in.dortavel.otex.widget.AlertDialogFragment;
import in.dortavel.otex.widget.CircleRoadProgress;

/**
 * Passes itself to startProgress as the progress listener and to HeadsetMonitor as its route
 * listener.
 */
public class VolumeDiagnoseFragment extends DiagnoseFragment implements HeadsetMonitor.Listener, CircleRoadProgress.ProgressListener {


    private static final String ARG_VOLUME_DIAGNOSE = "arg_volume_diagnose";

    public static VolumeDiagnoseFragment newInstance(VolumeDiagnoseData volumeDiagnose) {
        VolumeDiagnoseFragment instance = new VolumeDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_VOLUME_DIAGNOSE, volumeDiagnose);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Must be supplied through newInstance, because onViewCreated and showHeadphoneAlert use it
     * without a null check.
     */
    public VolumeDiagnoseData volumeDiagnose;

    public CircleRoadProgress circleProgress;

    public ImageView upImage;
    public ImageView downImage;
    public Button nextButton;

    /**
     * Holds the window callback that was in place before the wrapper was installed, so
     * unregisterKeyListener can put it back.
     */
    public Window.Callback savedCallback;

    /**
     * Each flag latches true and is never cleared, so a key seen before a headset alert still
     * counts after the test restarts.
     */
    public boolean upPressed;
    public boolean downPressed;
    /**
     * Stays null until both keys are seen or Skip runs; onProgressFinished and Next fill in their
     * own default before submitting it.
     */
    public KeyValuePair lastResult;
    public HeadsetMonitor headsetMonitor;
    public AlertDialogFragment alertDialog;
    /**
     * Whichever route connects first sets its flag, and the events of the other route are then
     * ignored in onRouteChanged.
     */
    public boolean headphoneConnected;
    public boolean bluetoothConnected;

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return volumeDiagnose;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            volumeDiagnose = getArguments().getParcelable(ARG_VOLUME_DIAGNOSE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_volume_diagnose, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new monitor is created with each view; onResume starts it listening and onPause
        // releases it.
        headsetMonitor = new HeadsetMonitor(getActivity(), this);

        circleProgress = view.findViewById(R.id.circleProgress);

        TextView diagnoseTitle = view.findViewById(R.id.diagnoseTitle);
        // Unlike the previous button, the title, message and next button are used here without a
        // null check.
        diagnoseTitle.setText(getDiagnoseContext().getTitle());

        TextView diagnoseMessage = view.findViewById(R.id.diagnoseMessage);
        diagnoseMessage.setText(getDiagnoseContext().getMessage());

        upImage = view.findViewById(R.id.image_up);
        downImage = view.findViewById(R.id.image_down);

        nextButton = view.findViewById(R.id.nextButton);
        nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
        nextButton.setText(getDiagnoseContext().getPositiveText());
        nextButton.setOnClickListener(this);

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
        // Listening starts before startDiagnosis, so a headset that connects during the test
        // reaches onRouteChanged.
        headsetMonitor.startListening();
        startDiagnosis();
    }

    /**
     * Called from onResume and hideAlert; each call restarts the progress at the full
     * getProgressDuration.
     */
    public final void startDiagnosis() {
        if (headsetMonitor.isNoInputDevice()) {
            registerKeyListener();

            startProgress(circleProgress, getProgressDuration(), this);
        } else {
            showHeadphoneAlert();
        }
    }

    @Override
    public void onPause() {
        // Restores the original window callback before the fragment pauses, so key events stop
        // going through this fragment's wrapper.
        unregisterKeyListener();
        stopProgress(circleProgress);
        headsetMonitor.release();
        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
        }
        super.onPause();
    }

    @Override
    public void onProgressFinished() {
        // A timeout with no key pair recorded submits code 4005.
        if (lastResult == null) {
            lastResult = new KeyValuePair("vb", 4005, false);
        }
        submitResult(lastResult);
    }

    public final void registerKeyListener() {
        try {
            if (getActivity() == null) {
                return;
            }

            // The original callback is kept so unregisterKeyListener can put it back. The wrapper
            // forwards every event it does not consume. A wrapper still installed is taken off
            // first, so it is never kept as the original.
            unregisterKeyListener();
            savedCallback = getActivity().getWindow().getCallback();

            Window.Callback callback = new WindowCallbackWrapper(savedCallback) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // Runs for both the key-down and key-up events of each press; because the
                    // flags latch, the second call changes nothing.
                    boolean consumed = dispatchVolumeKey(event.getKeyCode());
                    // Consumed volume keys are not passed on to the activity; every other event is
                    // forwarded unchanged.
                    return consumed || super.dispatchKeyEvent(event);
                }
            };
            getActivity().getWindow().setCallback(callback);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns true only for the volume-up and volume-down key codes.
     */
    public final boolean dispatchVolumeKey(final int keyCode) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handled = upPressed = true;

            if (upImage != null) {
                upImage.setColorFilter(ViewUtils.getColorCompat(getActivity(), R.color.otexColorGreenLight));
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            handled = downPressed = true;

            if (downImage != null) {
                downImage.setColorFilter(ViewUtils.getColorCompat(getActivity(), R.color.otexColorGreenLight));
            }
        }

        // Example: after up and then down, the second call finds both flags true. It removes the
        // wrapper so later presses behave normally, records success, and shortens the progress so
        // onProgressFinished soon submits the result.
        if (upPressed && downPressed) {
            unregisterKeyListener();

            lastResult = new KeyValuePair("vb", 1, true);
            completeProgress(circleProgress, getShortProgressDuration());
        }

        return handled;
    }

    public final void unregisterKeyListener() {
        try {
            if (getActivity() == null) {
                return;
            }

            Window window = getActivity().getWindow();
            // Restores the saved callback only when a different one is installed; savedCallback is
            // kept afterwards, so repeated calls change nothing.
            if (savedCallback != null && savedCallback != window.getCallback()) {
                window.setCallback(savedCallback);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        } else if (v.getId() == R.id.nextButton) {
            if (lastResult == null) {
                // If nothing has been recorded yet, Next submits code 0.
                lastResult = new KeyValuePair("vb", 0, false, true);
            }
            submitResult(lastResult);
        }
    }

    @Override
    public void onRouteChanged(HeadsetMonitor.AudioRoute route, boolean isConnected) {
        switch (route) {
            case HEADPHONE:
                System.out.println(route + ":-" + isConnected);
                // While a Bluetooth route is flagged, wired headphone events are ignored, so
                // unplugging wired headphones cannot hide an alert raised for Bluetooth.
                if (bluetoothConnected) {
                    return;
                }
                headphoneConnected = isConnected;
                if (isConnected) {
                    // Avoids opening a second alert while one is visible; showHeadphoneAlert also
                    // dismisses any previous alert itself.
                    if (alertDialog == null || !alertDialog.isVisible()) {
                        showHeadphoneAlert();
                    }
                } else {
                    hideAlert();
                }
                break;
            case BLUETOOTH:
                System.out.println(route + ":-" + isConnected);
                if (headphoneConnected) {
                    return;
                }
                bluetoothConnected = isConnected;
                if (isConnected) {
                    if (alertDialog == null || !alertDialog.isVisible()) {
                        showHeadphoneAlert();
                    }
                } else {
                    hideAlert();
                }
                break;
        }
    }

    public final void showHeadphoneAlert() {
        // getString and getChildFragmentManager need an attached fragment, so the alert is skipped
        // when the fragment is detached.
        if (!isAdded()) {
            return;
        }

        // Stops the progress so the timer cannot finish and submit a result while the alert is
        // open.
        stopProgress(circleProgress);

        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
        }

        alertDialog = AlertDialogFragment.newInstance(
                getString(R.string.otex_volume_button_alert_title),
                getString(R.string.volume_alert_headphone_connected),
                volumeDiagnose.getNegativeText(),
                "Skip",
                false
        );

        alertDialog.setListener(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public boolean onPositiveClick() {
                // The button labelled with the test's negative text dismisses the alert and
                // restarts the test.
                hideAlert();
                return true;
            }

            @Override
            public void onNegativeClick() {
                if (nextButton != null) {
                    // Skip clicks Next, which submits the recorded result or the code 0 default;
                    // without a button it completes the progress and stores an "se" result of 4001
                    // instead.
                    nextButton.performClick();
                } else {
                    completeProgress(circleProgress, getShortProgressDuration());

                    lastResult = new KeyValuePair("se", 4001, false, true);
                }
            }
        });

        // The child fragment manager ties the alert to this fragment rather than to the activity.
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        tx.add(alertDialog, alertDialog.getClass().getSimpleName());
        tx.commitAllowingStateLoss();
    }

    public final void hideAlert() {
        // With no alert ever shown there is nothing to dismiss, and the test is not restarted.
        if (alertDialog == null) {
            return;
        }

        // Dismissing resumes the test; startDiagnosis brings the alert back if a headset is still
        // present.
        alertDialog.dismissAllowingStateLoss();
        startDiagnosis();
    }
}
