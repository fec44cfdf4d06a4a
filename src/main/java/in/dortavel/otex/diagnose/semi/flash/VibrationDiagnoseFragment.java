/*
 * Runs a flash test screen: the flash blinks a random number of times and the user taps the button
 * for the count seen. The item argument decides both the lens and the result key, which is fl_f
 * for the front flashlight test id and fl_b otherwise. A result is posted through submitResult
 * from a count tap, the next button or the end of the progress countdown. resultEvent holds the
 * stored answer, so later paths post it again rather than a failure code. onPause stops the torch
 * and the countdown, and onResume starts the countdown again.
 */
package in.dortavel.otex.diagnose.semi.flash;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import in.dortavel.otex.ExchangeManager;
import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.BlinkTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.widget.CircleRoadProgress;

import java.util.Random;

public class VibrationDiagnoseFragment extends DiagnoseFragment implements CircleRoadProgress.ProgressListener {
    public CircleRoadProgress progressView;
    public BlinkTest item;
    public KeyValuePair resultEvent;
    public View rootView;
    public FlashDiagnoser flashDiagnoser;
    public int expectedCount;
    public TextView textViewTitle;
    public TextView textViewMessage;

    /**
     * onCreate reads the item back from the same argument key. Without arguments, item stays null.
     */
    public static VibrationDiagnoseFragment newInstance(BlinkTest item) {
        VibrationDiagnoseFragment fragment = new VibrationDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_multitouch_diagnose", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    public final void bindClickById(View rootView, @IdRes int id) {
        View view = rootView.findViewById(id);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * The event is stored so that a later next press or countdown end posts this answer again. The
     * value is 1 for a match and 0 otherwise.
     */
    public final void reportResult(boolean result) {
        resultEvent = new KeyValuePair(getResultKey(),
                result ? 1 : 0,
                result);
        submitResult(resultEvent);
    }

    @Override
    public void onProgressFinished() {
        // Code 4005 is used only when no count has been tapped and the next button has not stored
        // code 4001.
        if (resultEvent == null)
            resultEvent = new KeyValuePair(getResultKey(),
                    4005,
                    false);
        submitResult(resultEvent);
    }

    /**
     * Returns a value from 1 to the item's blink count, because nextInt(1000) % maxRange lies
     * between 0 and maxRange - 1. For example, with a count of 3, a draw of 500 gives 500 % 3 = 2,
     * which becomes 3 blinks. A blink count of 0 makes the modulo throw ArithmeticException.
     */
    public final int pickRandomCount() {
        Random r = new Random();
        int maxRange = item.getBlinkCount();
        int val = r.nextInt(1000) % maxRange;
        return val + 1;
    }

    /**
     * Uses the same test id check as getResultKey, so the lens and the result key always agree.
     */
    public final CameraFacing getCameraFacing() {
        if (item.getTestId().equals(ExchangeManager.CameraId.FRONT_FLASHLIGHT.getId())) {
            return CameraFacing.CAMERA_FRONT;
        }
        return CameraFacing.CAMERA_BACK;
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return item;
    }

    public final String getResultKey() {
        if (item.getTestId().equals(ExchangeManager.CameraId.FRONT_FLASHLIGHT.getId())) {
            return "fl_f";
        }
        return "fl_b";
    }

    /**
     * The diagnoser is built once. If construction throws, code 4003 is posted and the field stays
     * null, so the next call tries again. Each call that starts a run draws a new count; a call
     * during a run only stops it, so the count of that run stays the one answers are judged by.
     */
    public final void startFlashTest() {
        if (flashDiagnoser == null) {
            try {
                flashDiagnoser = new FlashDiagnoser(getContext(), getCameraFacing(), item.getOnDurationMs(), item.getOffDurationMs());
            } catch (Exception e) {
                submitResult(new KeyValuePair(getResultKey(), 4003, false));
                e.printStackTrace();
            }
        }
        if (flashDiagnoser != null) {
            if (!flashDiagnoser.isRunning()) {
                expectedCount = pickRandomCount();
            }
            flashDiagnoser.startBlinking(expectedCount);
        }
    }

    @Override
    public void onClick(View v) {
        // prevButton is checked first and returns, so going back posts no result.
        @IdRes int id = v.getId();
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
            return;
        }
        if (id == R.id.nextButton) {
            // Code 4001 is stored only if no answer came before. Otherwise the earlier answer is
            // posted again.
            if (resultEvent == null)
                resultEvent = new KeyValuePair(getResultKey(), 4001, false);
            submitResult(resultEvent);
        } else if (id == R.id.diagnoseActionButton) {
            stopProgress(progressView);
            if (textViewTitle != null) {
                textViewTitle.setVisibility(View.GONE);
            }
            if (textViewMessage != null) {
                textViewMessage.setVisibility(View.GONE);
            }
            // Read before the layout swap. startFlashTest needs a context, so a detached fragment
            // reports a failure instead.
            boolean attached = isAdded();
            if (rootView != null) {
                View vibrationContainer = rootView.findViewById(R.id.layout_vibration);
                // Only the first press finds the counting layout hidden. That press swaps the
                // layouts, shows the help text and relabels the button as retry, and later presses
                // skip this block.
                if (vibrationContainer.getVisibility() == View.GONE) {
                    vibrationContainer.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.autoLayout).setVisibility(View.GONE);
                    TextView diagnoseHelp = rootView.findViewById(R.id.diagnoseHelp);
                    diagnoseHelp.setText(getDiagnoseContext().getHelpText());
                    TextView actionButton = rootView.findViewById(R.id.diagnoseActionButton);
                    actionButton.setText(R.string.otex_retry);
                }
            }
            if (attached) {
                startFlashTest();
            } else {
                reportResult(false);
            }
        } else {
            // Any other view with this listener is treated as a count button. It is restyled and
            // disabled before the id check, so a view whose id is outside the four counts is
            // disabled and then returns without a result.
            TextView countButton = (TextView) v;
            countButton.setBackgroundResource(R.color.otexColorAccent);
            countButton.setTextColor(Color.WHITE);
            countButton.setEnabled(false);
            boolean result = false;
            if (id == R.id.button_vibration_count_0) {
                // Each count button compares its own number with the count drawn for the last
                // started run.
                result = expectedCount == 0;
            } else if (id == R.id.button_vibration_count_1) {
                result = expectedCount == 1;
            } else if (id == R.id.button_vibration_count_2) {
                result = expectedCount == 2;
            } else if (id == R.id.button_vibration_count_3) {
                result = expectedCount == 3;
            } else {
                return;
            }
            reportResult(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = getArguments().getParcelable("arg_multitouch_diagnose");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_vibration_diagnose, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The diagnoser is kept, so a later start reuses it. The stop takes effect only between
        // blink cycles.
        if (flashDiagnoser != null) {
            flashDiagnoser.stopTorch();
        }
        stopProgress(progressView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This fragment is passed as the progress listener, so onProgressFinished runs when the
        // countdown ends.
        startProgress(progressView, getProgressDuration(), this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView actionButton = view.findViewById(R.id.diagnoseActionButton);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(this);
        actionButton.setText(R.string.otex_start);
        // Count buttons missing from the layout are skipped by bindClickById.
        bindClickById(view, R.id.button_vibration_count_0);
        bindClickById(view, R.id.button_vibration_count_1);
        bindClickById(view, R.id.button_vibration_count_2);
        bindClickById(view, R.id.button_vibration_count_3);
        progressView = view.findViewById(R.id.circleProgress);
        textViewTitle = view.findViewById(R.id.diagnoseTitle);
        if (textViewTitle != null) {
            textViewTitle.setText(getDiagnoseContext().getTitle());
        }
        textViewMessage = view.findViewById(R.id.diagnoseMessage);
        if (textViewMessage != null) {
            textViewMessage.setText(getDiagnoseContext().getMessage());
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
}
