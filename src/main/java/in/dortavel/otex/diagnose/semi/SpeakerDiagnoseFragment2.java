/*
 * A speaker test that plays a shuffled run of spoken digit clips at full music-stream volume and
 * asks the user to tap the digits back in the order heard. The action button leads through
 * startDiagnosis and setMaxVolumeAndPlay to showReplayState, which builds the sequence and starts
 * the chain of playNextSound, playbackRunnable and onCompletion. Taps are matched against the
 * shared sequence list, and the result goes to submitResult. HeadsetMonitor route changes
 * interrupt the test with a dialog. A progress timer runs while input is locked, and when it ends
 * it submits pendingEvent or a default failure.
 */
package in.dortavel.otex.diagnose.semi;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.ViewUtils;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.HeadsetMonitor;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.SpeakerDiagnose;
import in.dortavel.otex.widget.AlertDialogFragment;
import in.dortavel.otex.widget.CircleRoadProgress;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * Shared mutable state links the steps: sequence and soundQueue are filled together, inputLocked
 * gates digit taps and the timer, and alertDialog tracks only the headphone dialog.
 */
public class SpeakerDiagnoseFragment2 extends DiagnoseFragment implements MediaPlayer.OnCompletionListener, HeadsetMonitor.Listener, CircleRoadProgress.ProgressListener {

    /**
     * Key under which newInstance stores the test model and onCreate reads it back.
     */
    private static final String ARG_SPEAKER_DIAGNOSE = "arg_speaker_diagnose_v2";

    public MediaPlayer mediaPlayer;
    public CircleRoadProgress progressView;
    public View vibrationLayout;
    public TextView actionButton;
    public Button nextButton;
    public KeyValuePair pendingEvent;
    /**
     * Starts true, so digit taps are ignored and onResume runs the timer until showReplayState
     * unlocks input. A wrong tap in checkSpeakerInput locks it again.
     */
    public boolean inputLocked = true;
    public boolean permissionRequested;
    public Handler handler = new Handler();
    public AudioManager audioManager;
    public TextView titleView;
    public TextView messageView;
    public TextView helpView;

    public HeadsetMonitor audioStateMonitor;
    /**
     * This flag and bluetoothConnected block each other: while one route is marked connected,
     * events from the other route are dropped in onRouteChanged.
     */
    public boolean headphoneConnected;
    public boolean bluetoothConnected;
    public AlertDialogFragment alertDialog;

    /**
     * Digits still expected, in play order; index 0 is the next correct tap.
     */
    public final List<Integer> sequence = new ArrayList<>();
    /**
     * Raw clip resource ids waiting to play, in the same order as sequence when built.
     */
    public Queue<Integer> soundQueue = new ArrayDeque<>();
    public SpeakerDiagnose speakerDiagnose;

    /**
     * Passing the model through arguments lets onCreate recover it when the fragment is recreated.
     */
    public static SpeakerDiagnoseFragment2 newInstance(SpeakerDiagnose speakerDiagnose) {
        final SpeakerDiagnoseFragment2 fragment = new SpeakerDiagnoseFragment2();
        final Bundle args = new Bundle();
        args.putParcelable(ARG_SPEAKER_DIAGNOSE, speakerDiagnose);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Missing ids are skipped, so a layout without some digit buttons still binds the rest.
     */
    public final void bindClickListener(View root, final @IdRes int resId) {
        View view;
        if ((view = root.findViewById(resId)) != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Acts only on disabled buttons, which are those already tapped in checkSpeakerInput. It
     * re-enables them and restores the outlined accent style. Enabled buttons are left unchanged.
     */
    public final void highlightButton(TextView button) {
        if (button != null && !button.isEnabled()) {
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.prompt_boundary);
            button.setTextColor(ViewUtils.getColorCompat(getActivity(), R.color.otexColorAccent));
        }
    }

    @Override
    public void onRouteChanged(HeadsetMonitor.AudioRoute route, boolean isConnected) {
        switch (route) {
            case BLUETOOTH:
                System.out.println(route + ":-" + isConnected);
                if (headphoneConnected) {
                    return;
                }

                bluetoothConnected = isConnected;
                if (isConnected) {
                    if (alertDialog == null || !alertDialog.isVisible()) {
                        showHeadphoneDialog();
                    }
                } else {
                    resetDiagnosis();
                }
                break;

            case HEADPHONE:
                System.out.println(route + ":-" + isConnected);
                if (bluetoothConnected) {
                    return;
                }

                headphoneConnected = isConnected;
                if (isConnected) {
                    if (alertDialog == null || !alertDialog.isVisible()) {
                        showHeadphoneDialog();
                    }
                } else {
                    resetDiagnosis();
                }
                break;
        }
    }


    /**
     * Checks whether the manifest declares ACCESS_NOTIFICATION_POLICY, not whether access is
     * granted. Any exception, such as a failed package lookup or a null requestedPermissions
     * array, yields false.
     */
    public boolean hasNotificationPolicyPermission(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permission : packageInfo.requestedPermissions) {
                if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_NOTIFICATION_POLICY)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void onProgressFinished() {
        if (pendingEvent == null) {
            submitResult(new KeyValuePair("se", 4005, false));
        } else {
            submitResult(pendingEvent);
        }
    }

    /**
     * Styles every digit button whatever its enabled state. There is no null check, so each id
     * passed in must exist in the layout.
     */
    public final void setupSpeakerButton(View view, int id) {
        TextView button = view.findViewById(id);
        button.setBackgroundResource(R.drawable.prompt_boundary);
        button.setTextColor(getResources().getColor(R.color.otexColorAccent));
    }

    /**
     * Marks the tapped button as used, then compares its label with the head of sequence. For
     * example, with [5, 2, 7], tapping 5 leaves [2, 7], and tapping 7 next submits code 0 and
     * locks input. The success code is sent only when a match empties the list.
     */
    public final void checkSpeakerInput(TextView tv) {
        // An empty sequence, such as after resetDiagnosis or when the sound count was zero, makes
        // taps do nothing until replay rebuilds it.
        if (tv == null || sequence.isEmpty()) return;

        tv.setBackgroundResource(R.color.otexColorAccent);
        tv.setTextColor(Color.WHITE);
        tv.setEnabled(false);

        String expected = String.valueOf(sequence.get(0));
        if (tv.getText().toString().equalsIgnoreCase(expected)) {
            sequence.remove(0);
        } else {
            submitResult(new KeyValuePair("se", 0, false));
            inputLocked = true;
        }

        if (sequence.isEmpty()) {
            submitResult(new KeyValuePair("se", speakerDiagnose.getSuccessCode(), true));
        }
    }

    /**
     * On API 23 and above, AudioManager.setStreamVolume can throw SecurityException when the
     * change would toggle Do Not Disturb without notification policy access. The catch covers any
     * exception from setMaxVolumeAndPlay, and the dialog shown depends on whether the policy
     * permission is declared.
     */
    public void startDiagnosis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                setMaxVolumeAndPlay();
            } catch (Exception e) {
                if (hasNotificationPolicyPermission(getContext())) {
                    showNotificationPolicyDialog();
                } else {
                    showAudioSettingsDialog();
                }
            }
        } else {
            setMaxVolumeAndPlay();
        }
    }

    /**
     * onResume calls this at most once per instance, guarded by permissionRequested.
     */
    public final void requestAudioPermission() {
        requestPermissions(new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, 0);
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return speakerDiagnose;
    }

    /**
     * Does nothing when audioManager was not created in onCreate. Playback starts only when the
     * monitor reports isNoOutputDevice; otherwise the headphone dialog is shown instead.
     */
    public final void setMaxVolumeAndPlay() {
        if (audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);

            if (audioStateMonitor.isNoOutputDevice()) {
                showReplayState();
            } else {
                showHeadphoneDialog();
            }
        }
    }

    /**
     * Any current clip and pending replay are stopped first, so a replay starts a fresh run. For
     * example, with getSoundCount 3 and a shuffle starting [5, 2, 7, …], sequence becomes [5, 2,
     * 7] and soundQueue holds the clips five, two and seven.
     */
    public final void buildSequence() {
        final int total = speakerDiagnose.getSoundCount();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (handler != null) {
            handler.removeCallbacks(playbackRunnable);
        }

        List<Integer> availableNumbers = new ArrayList<>();
        // The pool is 1 to 8, one value per digit button, and values are never repeated. A sound
        // count above 8 makes get(i) throw IndexOutOfBoundsException.
        for (int i = 1; i < 9; i++) {
            availableNumbers.add(i);
        }

        Collections.shuffle(availableNumbers);
        sequence.clear();

        for (int i = 0; i < total; i++) {
            sequence.add(availableNumbers.get(i));
        }

        soundQueue.clear();
        for (int i = 0; i < total; i++) {
            switch (sequence.get(i)) {
                case 1:
                    soundQueue.add(R.raw.one);
                    break;

                case 2:
                    soundQueue.add(R.raw.two);
                    break;

                case 3:
                    soundQueue.add(R.raw.three);
                    break;

                case 4:
                    soundQueue.add(R.raw.four);
                    break;

                case 5:
                    soundQueue.add(R.raw.five);
                    break;

                case 6:
                    soundQueue.add(R.raw.six);
                    break;

                case 7:
                    soundQueue.add(R.raw.seven);
                    break;

                case 8:
                    soundQueue.add(R.raw.eight);
                    break;
            }
        }
        playNextSound();
    }

    /**
     * Stopping the timer before unlocking input keeps onProgressFinished from firing while the
     * user answers. The title and message are swapped for the help text.
     */
    public final void showReplayState() {
        stopProgress(progressView);

        if (vibrationLayout != null && vibrationLayout.getVisibility() == View.GONE) {
            vibrationLayout.setVisibility(View.VISIBLE);
        }

        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }

        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }

        if (helpView != null) {
            helpView.setVisibility(View.VISIBLE);
        }

        inputLocked = false;
        // inputLocked is cleared before the sequence is rebuilt, so taps count as soon as playback
        // starts.
        buildSequence();
        if (actionButton != null) {
            actionButton.setText(R.string.otex_re_play);
        }
    }

    // Starts the current clip and re-posts itself after the configured delay.
    public Runnable playbackRunnable = new Runnable() {
        @Override
        public void run() {
            // Once playNextSound finds the queue empty and leaves mediaPlayer null, the next run
            // neither plays nor re-posts, which ends the chain.
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(SpeakerDiagnoseFragment2.this);

                if (handler != null) {
                    handler.postDelayed(playbackRunnable, speakerDiagnose.getPlaybackDelay());
                }
            }
        }
    };

    /**
     * Each clip gets its own MediaPlayer. The previous one is released before polling, so at most
     * one player is held at a time.
     */
    public final void playNextSound() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        Integer nextRes = soundQueue.poll();
        if (nextRes != null) {
            mediaPlayer = MediaPlayer.create(getActivity(), nextRes);
            playbackRunnable.run();
        }
    }

    /**
     * Restores the buttons tapped in a previous attempt so they can be used again.
     */
    public final void enableSpeakerButtons() {
        View root = getView();
        if (root == null) return;

        highlightButton(root.findViewById(R.id.button_speaker_count_1));
        highlightButton(root.findViewById(R.id.button_speaker_count_2));
        highlightButton(root.findViewById(R.id.button_speaker_count_3));
        highlightButton(root.findViewById(R.id.button_speaker_count_4));
        highlightButton(root.findViewById(R.id.button_speaker_count_5));
        highlightButton(root.findViewById(R.id.button_speaker_count_6));
        highlightButton(root.findViewById(R.id.button_speaker_count_7));
        highlightButton(root.findViewById(R.id.button_speaker_count_8));
    }

    /**
     * Called after enableSpeakerButtons in every caller, so all eight buttons end up with the same
     * outlined style.
     */
    public final void highlightSpeakerButtons() {
        View root = getView();
        if (root == null) return;

        setupSpeakerButton(root, R.id.button_speaker_count_1);
        setupSpeakerButton(root, R.id.button_speaker_count_2);
        setupSpeakerButton(root, R.id.button_speaker_count_3);
        setupSpeakerButton(root, R.id.button_speaker_count_4);
        setupSpeakerButton(root, R.id.button_speaker_count_5);
        setupSpeakerButton(root, R.id.button_speaker_count_6);
        setupSpeakerButton(root, R.id.button_speaker_count_7);
        setupSpeakerButton(root, R.id.button_speaker_count_8);
    }

    /**
     * Shown when volume setup failed and the policy permission is declared. This dialog is not
     * stored in alertDialog, so onPause and resetDiagnosis do not dismiss it.
     */
    public final void showNotificationPolicyDialog() {
        if (!isAdded()) {
            return;
        }

        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.speaker_alert_title), speakerDiagnose.getNotificationPolicyMessage(), speakerDiagnose.getNegativeText(), speakerDiagnose.getPositiveText(), false);
        dialog.setListener(new AlertDialogFragment.AlertDialogListener() {

            @Override
            public boolean onPositiveClick() {
                dialog.dismissAllowingStateLoss();

                if (getContext() == null) {
                    return true;
                }

                NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If access is already granted, the positive button only dismisses the dialog.
                    // Otherwise, the settings screen is opened with request code 103, which
                    // onActivityResult uses to retry startDiagnosis.
                    if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivityForResult(intent, 103);
                    }
                }
                return true;
            }

            @Override
            public void onNegativeClick() {
                if (nextButton != null) {
                    nextButton.performClick();
                } else {
                    completeProgress(progressView, getShortProgressDuration());
                    pendingEvent = new KeyValuePair("se", 4001, false, true);
                }
            }
        });
        // Unlike the other two dialogs, this one is added to the parent fragment manager rather
        // than the child manager.
        FragmentManager mFragmentManager = getFragmentManager();
        if (mFragmentManager != null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(dialog, dialog.getClass().getSimpleName());
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shown when volume setup failed and the policy permission is not declared; the positive
     * button only dismisses it.
     */
    public final void showAudioSettingsDialog() {
        if (!isAdded()) {
            return;
        }

        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.speaker_alert_title), speakerDiagnose.getAudioSettingsMessage(), speakerDiagnose.getNegativeText(), speakerDiagnose.getPositiveText(), false);
        dialog.setListener(new AlertDialogFragment.AlertDialogListener() {

            @Override
            public boolean onPositiveClick() {
                dialog.dismissAllowingStateLoss();
                return true;
            }

            @Override
            public void onNegativeClick() {
                if (nextButton != null) {
                    nextButton.performClick();
                } else {
                    completeProgress(progressView, getShortProgressDuration());
                    pendingEvent = new KeyValuePair("se", 4001, false, true);
                }
            }
        });
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(dialog, dialog.getClass().getSimpleName());
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 103 from the notification policy settings screen is handled, and it retries
        // the whole start sequence.
        switch (requestCode) {
            case 103:
                startDiagnosis();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.nextButton) {
            if (actionButton != null) {
                actionButton.setEnabled(false);
            }
            if (nextButton != null) {
                nextButton.setEnabled(false);
            }
            // Both buttons are disabled first so the skip result cannot be submitted twice.
            submitResult(new KeyValuePair("se", 4001, false, true));
            return;
        }

        // There is no return here; the checks below cannot match this id, so the method just ends.
        if (id == R.id.prevButton) {
            goToPrevious();
        }

        if (id == R.id.diagnoseActionButton) {
            // The player is stopped and released only while playing. The pending replay is always
            // cancelled, so a finished or idle player is replaced when buildSequence runs.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                stopProgress(progressView);
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (handler != null) {
                handler.removeCallbacks(playbackRunnable);
            }
            enableSpeakerButtons();
            highlightSpeakerButtons();
            startDiagnosis();
            return;
        }

        if (inputLocked) {
            return;
        }

        if (id == R.id.button_speaker_count_1 ||
                id == R.id.button_speaker_count_2 ||
                id == R.id.button_speaker_count_3 ||
                id == R.id.button_speaker_count_4 ||
                id == R.id.button_speaker_count_5 ||
                id == R.id.button_speaker_count_6 ||
                id == R.id.button_speaker_count_7 ||
                id == R.id.button_speaker_count_8) {
            checkSpeakerInput((TextView) view);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advances to the next queued clip. An empty queue leaves mediaPlayer null, which ends the
        // chain.
        playNextSound();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is read whenever arguments exist, but the monitor and audioManager are created
        // only when a context is also present.
        Bundle bundle = getArguments();
        if (bundle != null) {
            speakerDiagnose = getArguments().getParcelable(ARG_SPEAKER_DIAGNOSE);
        }

        if (getArguments() == null || getContext() == null) {
            return;
        }

        speakerDiagnose = getArguments().getParcelable(ARG_SPEAKER_DIAGNOSE);
        audioStateMonitor = new HeadsetMonitor(getActivity(), this);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speaker_diagnose, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        // Playback is torn down only if a clip is playing. The monitor is released and the
        // headphone dialog dismissed on every pause; onResume starts listening again.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopProgress(progressView);
            mediaPlayer.release();
            mediaPlayer = null;

            if (handler != null) {
                handler.removeCallbacks(playbackRunnable);
            }
        }

        if (actionButton != null) {
            actionButton.setEnabled(true);
        }
        audioStateMonitor.release();
        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After one request per instance, a denied permission is not requested again on later
        // resumes.
        if (!hasPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
            if (!permissionRequested) {
                requestAudioPermission();
                permissionRequested = true;
            }
        }
        if (actionButton != null) {
            actionButton.setEnabled(true);
        }

        if (nextButton != null) {
            nextButton.setEnabled(true);
        }
        enableSpeakerButtons();
        highlightSpeakerButtons();
        // The progress timer restarts on each resume until playback begins (showReplayState stops
        // it then and unlocks input). When it finishes, it calls onProgressFinished.
        if (inputLocked) {
            startProgress(progressView, getProgressDuration(), this);
        }
        audioStateMonitor.startListening();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Wires the views and fills their text from the test model. The next and previous buttons
        // appear only when the model enables them, and onClick relies on nextButton being null
        // when it is absent from the layout.
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.circleProgress);
        vibrationLayout = view.findViewById(R.id.layout_vibration);
        actionButton = view.findViewById(R.id.diagnoseActionButton);
        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(this);
            actionButton.setText(R.string.otex_play);
        }

        bindClickListener(view, R.id.button_speaker_count_1);
        bindClickListener(view, R.id.button_speaker_count_2);
        bindClickListener(view, R.id.button_speaker_count_3);
        bindClickListener(view, R.id.button_speaker_count_4);
        bindClickListener(view, R.id.button_speaker_count_5);
        bindClickListener(view, R.id.button_speaker_count_6);
        bindClickListener(view, R.id.button_speaker_count_7);
        bindClickListener(view, R.id.button_speaker_count_8);
        titleView = view.findViewById(R.id.diagnoseTitle);
        if (titleView != null) {
            titleView.setText(getDiagnoseContext().getTitle());
        }

        messageView = view.findViewById(R.id.diagnoseMessage);
        if (messageView != null) {
            messageView.setText(getDiagnoseContext().getMessage());
        }

        helpView = view.findViewById(R.id.diagnoseHelp);
        if (helpView != null) {
            helpView.setText(getDiagnoseContext().getHelpText());
        }

        ImageView imageView = view.findViewById(R.id.image);
        imageView.setImageResource(getDiagnoseContext().getIconRes());

        nextButton = view.findViewById(R.id.nextButton);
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

    /**
     * Any earlier headphone dialog is dismissed first, so alertDialog always refers to the only
     * one showing. The positive button resets the test, and the negative button skips it the same
     * way as the other dialogs.
     */
    public final void showHeadphoneDialog() {
        if (!isAdded()) {
            return;
        }

        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
        }

        alertDialog = AlertDialogFragment.newInstance(getString(R.string.speaker_alert_title),
                getString(R.string.speaker_alert_headphone_connected),
                speakerDiagnose.getNegativeText(),
                speakerDiagnose.getPositiveText(),
                false);
        alertDialog.setListener(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public boolean onPositiveClick() {
                resetDiagnosis();
                return true;
            }

            @Override
            public void onNegativeClick() {
                if (nextButton != null) {
                    nextButton.performClick();
                } else {
                    completeProgress(progressView, getShortProgressDuration());
                    pendingEvent = new KeyValuePair("se", 4001, false, true);
                }
            }
        });
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(alertDialog, alertDialog.getClass().getSimpleName());
        ft.commitAllowingStateLoss();
    }

    /**
     * Acts only when a headphone dialog has been created. Clearing sequence makes later digit taps
     * no-ops until the action button replays and rebuilds it.
     */
    public final void resetDiagnosis() {
        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
            enableSpeakerButtons();
            highlightSpeakerButtons();
            sequence.clear();
        }
    }
}
