/*
 * Runs an audio output check in which the user hears spoken digits and taps them back in the same
 * order. Pressing play raises the music stream to its maximum and asks HeadsetMonitor whether an
 * output device is present. If one is, the fragment builds a random sequence of distinct digits
 * from 1 to 8, queues the matching raw clips and plays them one by one, switching between the left
 * and right channel for each clip. Number taps are checked against expectedSequence in play order.
 * A wrong tap, a full match, the next button, a dialog skip or the end of the countdown ring each
 * report a result through submitResult under the same key. Missing output devices and volume
 * failures under Do Not Disturb are handled with alert dialogs, and their skip buttons lead to the
 * same skip result.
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
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.ViewUtils;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.HeadsetMonitor;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.SpeakerTest;
import in.dortavel.otex.widget.AlertDialogFragment;
import in.dortavel.otex.widget.CircleRoadProgress;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;

/**
 * The fragment is its own completion, route and progress listener, and its onClick handles every
 * button in the layout.
 */
public class SpeakerDiagnoseFragment extends DiagnoseFragment implements
        MediaPlayer.OnCompletionListener, HeadsetMonitor.Listener, CircleRoadProgress.ProgressListener {

    /**
     * Key under which newInstance stores the SpeakerTest and onCreate reads it back.
     */
    private static final String ARG_DIAGNOSE_TEST = "arg_earphone_diagnose_v2";
    /**
     * Key given to every KeyValuePair this fragment submits, whether the test passes, fails, times
     * out or is skipped.
     */
    private static final String TEST_SOUND = "se";
    /**
     * Request code that routes the return from the notification policy settings screen to
     * onActivityResult, which retries the check.
     */
    private static final int REQ_CODE_MODIFY_NOTIFICATION_SETTINGS = 103;
    private static final int PERMISSION_REQ_CODE_AUDIO_SETTINGS = 0;

    private SpeakerTest diagnoseItem;
    private CircleRoadProgress progressView;
    private View vibrationLayout;
    private TextView actionButton;
    private TextView titleView;
    private TextView messageView;
    private TextView helpView;
    private Button nextButton;
    private AlertDialogFragment alertDialog;
    /**
     * Skip result stored by the dialogs' negative buttons when there is no next button.
     * onProgressFinished submits it in place of the timeout result.
     */
    private KeyValuePair pendingResult;
    /**
     * Last availability seen for the wired route in onRouteChanged. While either of the two route
     * flags is true, events for the other route are ignored.
     */
    private boolean headphoneConnected;
    private boolean bluetoothConnected;

    /**
     * Digits still to be tapped, in the order their clips play. The first element is always the
     * one the next tap must match.
     */
    private final List<Integer> expectedSequence = new ArrayList<>();
    /**
     * Starts true so number taps are ignored until showReplayButton clears it. A wrong tap sets it
     * again.
     */
    private boolean inputLocked = true;
    /**
     * Channel used by the last clip. It is flipped before each clip, so the side of the first clip
     * depends on the random value set in onResume.
     */
    private boolean panRight;

    /**
     * Makes onResume ask for MODIFY_AUDIO_SETTINGS at most once per fragment instance.
     */
    private boolean permissionRequested;
    private HeadsetMonitor earphoneMonitor;
    private MediaPlayer player;
    private AudioManager audioManager;
    /**
     * Raw resource ids still to play. prepareSequence fills it in expectedSequence order and
     * playNextClip drains it.
     */
    private Queue<Integer> soundQueue = new ArrayDeque<>();
    /**
     * Bound to the looper of the thread that constructs the fragment, and used only to repost
     * playNextRunnable.
     */
    private Handler handler = new Handler();
    /**
     * Starts the current player, registers onCompletion so the next clip follows, and reposts
     * itself after getStepMillis. Once the queue is drained, playNextClip leaves player null, so
     * the next run does nothing and the chain ends.
     */
    private Runnable playNextRunnable = new Runnable() {
        @Override
        public void run() {
            if(player!= null){
                player.start();
                player.setOnCompletionListener(SpeakerDiagnoseFragment.this);
                if(handler!= null) {
                    handler.postDelayed(playNextRunnable, diagnoseItem.getStepMillis());
                }
            }
        }
    };

    /**
     * Creates the fragment with the test stored as a Parcelable argument. The instance has no test
     * until onCreate reads it back.
     */
    public static @NonNull SpeakerDiagnoseFragment newInstance(@NonNull SpeakerTest test) {
        SpeakerDiagnoseFragment fragment = new SpeakerDiagnoseFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DIAGNOSE_TEST, test);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null before onCreate has read the arguments.
     */
    @Override public @NonNull DiagnoseTest getDiagnoseContext() {
        return diagnoseItem;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            diagnoseItem = getArguments().getParcelable(ARG_DIAGNOSE_TEST);
        }
        // The monitor and the audio manager are created only when a context is present at this
        // point.
        if (getArguments() != null && getContext() != null) {
            diagnoseItem = getArguments().getParcelable(ARG_DIAGNOSE_TEST);
            earphoneMonitor = new HeadsetMonitor(getActivity(), this);
            audioManager= (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    @Override
    public @NonNull View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speaker_diagnose, container, false);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.circleProgress);
        vibrationLayout = view.findViewById(R.id.layout_vibration);
        actionButton = view.findViewById(R.id.diagnoseActionButton);
        // The play button starts with the play label. showReplayButton changes it to the replay
        // label once a sequence has started.
        if(actionButton!=null){
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(this);
            actionButton.setText(R.string.otex_play);
        }
        // All eight number buttons share this fragment's listener. onClick filters them by id and
        // by inputLocked.
        bindSpeakerButton(view, R.id.button_speaker_count_1);
        bindSpeakerButton(view, R.id.button_speaker_count_2);
        bindSpeakerButton(view, R.id.button_speaker_count_3);
        bindSpeakerButton(view, R.id.button_speaker_count_4);
        bindSpeakerButton(view, R.id.button_speaker_count_5);
        bindSpeakerButton(view, R.id.button_speaker_count_6);
        bindSpeakerButton(view, R.id.button_speaker_count_7);
        bindSpeakerButton(view, R.id.button_speaker_count_8);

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
        // The image view has no null check, unlike the other views, so the layout must contain it.
        ImageView imageView = view.findViewById(R.id.image);
        imageView.setImageResource(getDiagnoseContext().getIconRes());

        nextButton = view.findViewById(R.id.nextButton);
        if (nextButton != null) {
            // Visibility of the next and back buttons follows isPrimaryEnabled and
            // isSecondaryEnabled of the test.
            nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            nextButton.setText(getDiagnoseContext().getPositiveText());
            nextButton.setOnClickListener(this);
        }
        Button backButton = view.findViewById(R.id.prevButton);
        if (backButton != null) {
            backButton.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            backButton.setText(getDiagnoseContext().getNegativeText());
            backButton.setOnClickListener(this);
        }
    }

    /**
     * Ids that are missing from the layout are skipped silently.
     */
    private void bindSpeakerButton(@NonNull View root,@IdRes int id){
        View view = root.findViewById(id);
        if(view!=null){
            view.setOnClickListener(this);
        }
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the notification policy access screen retries the volume and device
        // checks, whether or not access was granted.
        if (requestCode == REQ_CODE_MODIFY_NOTIFICATION_SETTINGS) {
            checkAndStartDiagnosis();
        }
    }

    /**
     * Called when the countdown ring ends. With no stored skip it reports code 4005 as a failure.
     * After a dialog skip it reports the stored 4001 result instead.
     */
    @Override public void onProgressFinished() {
        if (pendingResult == null) {
            submitResult(new KeyValuePair(TEST_SOUND, 4005, false));
        } else {
            submitResult(pendingResult);
        }
    }

    @Override public void onClick(View view) {
        int vId = view.getId();
        // Both buttons are disabled so a second tap cannot submit another result.
        if (vId == R.id.nextButton) {
            if(actionButton != null) {
                actionButton.setEnabled(false );
            }
            if (nextButton != null) {
                nextButton.setEnabled(false);
            }
            submitResult(new KeyValuePair(TEST_SOUND, 4001, false,true));
            return;
        }

        // No return follows goToPrevious, but the later checks match no other id, so nothing else
        // runs.
        if (vId == R.id.prevButton) {
            goToPrevious();
        }

        // Handles play and replay. Any running playback and pending runnable are dropped, all
        // number buttons are re-enabled and restyled, and the volume and device checks then start
        // a fresh sequence.
        if(R.id.diagnoseActionButton == vId){
                    if (player != null && player.isPlaying()) {
                        stopProgress(progressView);
                        player.release();
                        player = null;
                    }
                    if (handler != null) {
                        handler.removeCallbacks(playNextRunnable);
                    }
            enableSpeakerButtons();
            styleSpeakerButtons();
            checkAndStartDiagnosis();
            return;
        }

        // Number taps made before playback has started, or after a wrong tap, are ignored here.
        if (inputLocked) {
            return;
        }

        if (R.id.button_speaker_count_1 == vId || R.id.button_speaker_count_2 == vId || R.id.button_speaker_count_3 == vId || R.id.button_speaker_count_4 == vId || R.id.button_speaker_count_5 == vId || R.id.button_speaker_count_6 == vId || R.id.button_speaker_count_7 == vId || R.id.button_speaker_count_8 == vId) {
            onCountButtonClicked((TextView) view);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playNextClip();
    }

    /**
     * The player and its scheduled callback are dropped only if a clip is still playing. The
     * monitor release pairs with startListening in onResume.
     */
    @Override public void onPause() {
        if(player!=null && player.isPlaying()){
            stopProgress(progressView);
            player.release();
            player = null;
            if (handler != null) {
                handler.removeCallbacks(playNextRunnable);
            }
        }
        // Re-enables play so it works when the user comes back.
        if(actionButton!=null){
            actionButton.setEnabled(true);
        }
        earphoneMonitor.release();
        // Dismisses only the alert kept in alertDialog. The two volume alerts are not stored
        // there.
        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
        }
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // Asks for the permission only if it is missing, and only on the first resume.
        if(!hasPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) && !permissionRequested){
            requestAudioSettingsPermission();
            permissionRequested = true;
        }
        if(actionButton!=null){
            actionButton.setEnabled(true);
        }
        if (nextButton != null) {
            nextButton.setEnabled(true);
        }
        // Taps made before the pause are cleared on screen, but expectedSequence keeps its
        // contents.
        enableSpeakerButtons();
        styleSpeakerButtons();
        // The countdown restarts on each resume until playback has begun; showReplayButton stops
        // it and unlocks input then, which may be just before this resume (onActivityResult).
        if (inputLocked) {
            startProgress(progressView, getProgressDuration(), this);
        }
        earphoneMonitor.startListening();
        // Random starting channel. playNextClip flips the flag before use, so false here puts the
        // first clip on the right.
        panRight = new Random().nextInt(2) == 0;
    }

    /**
     * restoreButton changes only disabled buttons, that is, the ones already tapped.
     */
    private void enableSpeakerButtons(){
        View rootView = getView();
        if(rootView!=null){
            restoreButton(rootView.findViewById(R.id.button_speaker_count_1));
            restoreButton(rootView.findViewById(R.id.button_speaker_count_2));
            restoreButton(rootView.findViewById(R.id.button_speaker_count_3));
            restoreButton(rootView.findViewById(R.id.button_speaker_count_4));
            restoreButton(rootView.findViewById(R.id.button_speaker_count_5));
            restoreButton(rootView.findViewById(R.id.button_speaker_count_6));
            restoreButton(rootView.findViewById(R.id.button_speaker_count_7));
            restoreButton(rootView.findViewById(R.id.button_speaker_count_8));
        }
    }
    /**
     * Restyles all eight buttons whatever their state, including the ones left enabled.
     */
    private void styleSpeakerButtons(){
        View rootView = getView();
        if(rootView == null){
            return  ;
        }
        setCountButtonStyle(rootView,R.id.button_speaker_count_1);
        setCountButtonStyle(rootView,R.id.button_speaker_count_2);
        setCountButtonStyle(rootView,R.id.button_speaker_count_3);
        setCountButtonStyle(rootView,R.id.button_speaker_count_4);
        setCountButtonStyle(rootView,R.id.button_speaker_count_5);
        setCountButtonStyle(rootView,R.id.button_speaker_count_6);
        setCountButtonStyle(rootView,R.id.button_speaker_count_7);
        setCountButtonStyle(rootView,R.id.button_speaker_count_8);
    }
    /**
     * No null check, so every id passed in must exist in the layout.
     */
    private void setCountButtonStyle(@NonNull View rootView, int id){
        TextView button = rootView.findViewById(id);
        button.setBackgroundResource(R.drawable.prompt_boundary);
        button.setTextColor(getResources().getColor(R.color.otexColorAccent));
    }
    private void restoreButton(TextView button) {
        if (button != null && !button.isEnabled()) {
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.prompt_boundary);
            button.setTextColor(ViewUtils.getColorCompat(getActivity(), R.color.otexColorAccent));
        }
    }

    /**
     * Marks the tapped button as used, then compares its label with the head of expectedSequence.
     * Example: with expected [5, 2, 7], tapping 5 leaves [2, 7], tapping 2 leaves [7], and tapping
     * 7 empties the list and submits a pass with the test's volume value. Tapping 3 first instead
     * submits code 0 as a failure and locks input, and because the list stays non-empty no pass
     * follows.
     */
    private void onCountButtonClicked(TextView button) {
        // An empty list means no sequence is running, as after dismissAlertAndReset or a completed
        // pass.
        if (button == null || expectedSequence.isEmpty()) {
            return;
        }
        button.setBackgroundResource(R.color.otexColorAccent);
        button.setTextColor(Color.WHITE);
        button.setEnabled(false);
        String expectedValue =String.valueOf(expectedSequence.get(0));
        if (button.getText().toString().equalsIgnoreCase(expectedValue)) {
            expectedSequence.remove(0);
        } else {
            submitResult(new KeyValuePair(TEST_SOUND, 0, false));
            inputLocked = true;
        }
        if (expectedSequence.isEmpty()) {
            submitResult(new KeyValuePair(TEST_SOUND, diagnoseItem.getVolume(), true));
        }
    }

    /**
     * The volume is raised before the device check, so even with no output device the stream is
     * left at its maximum. Everything here depends on audioManager, and if it is null, play does
     * nothing.
     */
    private void  maximizeVolumeAndStart() {
        if (audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
            if (earphoneMonitor.isNoOutputDevice()) {
                showHeadphoneAlert();
                return;
            }
            showReplayButton();
        }
    }

    /**
     * On M and above, a failure while raising the volume is caught and turned into an alert, while
     * below M it propagates. The settings alert is chosen only when the app's manifest declares
     * ACCESS_NOTIFICATION_POLICY.
     */
    private void checkAndStartDiagnosis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                maximizeVolumeAndStart();
            } catch (Exception e) {
                // Changing the volume can fail while Do Not Disturb is active.
                if(declaresNotificationPolicyPermission(getContext())){
                    showSpeakerSettingsAlert();
                }else{
                    showLegacySpeakerAlert();
                }
            }
        } else {
            maximizeVolumeAndStart();
        }
    }

    /**
     * Scans the app's own requested permissions, ignoring case. Any failure in the lookup yields
     * false.
     */
    private boolean declaresNotificationPolicyPermission( @NonNull Context context){
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] perms = pi.requestedPermissions;
            if (perms != null) {
                for (String perm : perms) {
                    if (perm.equalsIgnoreCase(Manifest.permission.ACCESS_NOTIFICATION_POLICY)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Offers the notification policy access screen. The positive button opens it only on M and
     * above and only while access is not yet granted, and the return lands in onActivityResult,
     * which retries. If access is already granted, the dialog just closes. The message comes from
     * getPauseAudioPath, and the dialog is added through getFragmentManager rather than the child
     * manager.
     */
    private void showSpeakerSettingsAlert() {
        if (!isAdded()) {
            return;
        }
        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.speaker_alert_title),
                diagnoseItem.getPauseAudioPath(),
                diagnoseItem.getNegativeText(),
                diagnoseItem.getPositiveText(),
                false
        );
        dialog.setListener(new AlertDialogFragment.AlertDialogListener() {
            @Override public boolean onPositiveClick() {
                dialog.dismissAllowingStateLoss();
                if (getContext() == null) {
                    return true;
                }

                NotificationManager notificationManager =
                        (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivityForResult(intent, REQ_CODE_MODIFY_NOTIFICATION_SETTINGS);
                    }
                }
                return true;
            }

            // With a next button, skipping reuses its click path, which posts code 4001. Without
            // one, the ring runs to its end and the same skip result is stored for
            // onProgressFinished.
            @Override public void onNegativeClick() {
                if (nextButton != null) {
                    nextButton.performClick();
                } else {
                    completeProgress(progressView, getShortProgressDuration());
                    pendingResult = new KeyValuePair(TEST_SOUND, 4001, false, true);
                }
            }
        });
        FragmentManager fManager = getFragmentManager();
        if (fManager != null) {
            FragmentTransaction ft = fManager.beginTransaction();
            ft.add(dialog, dialog.getClass().getSimpleName());
            ft.commitAllowingStateLoss();
        }
    }
    /**
     * Shown when the app does not declare the notification policy permission. The positive button
     * only closes it, so the user has to press play again. The message comes from getAudioPath,
     * and the dialog is not kept in alertDialog.
     */
    private void showLegacySpeakerAlert() {
        if (!isAdded()) {
            return;
        }
        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.speaker_alert_title),
                diagnoseItem.getAudioPath(),
                diagnoseItem.getNegativeText(),
                diagnoseItem.getPositiveText(),
                false
        );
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
                    pendingResult = new KeyValuePair(TEST_SOUND, 4001, false, true);
                }
            }
        });
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(dialog, dialog.getClass().getSimpleName());
        ft.commitAllowingStateLoss();
    }

    /**
     * Stops playback and resets the buttons before showing the alert, so the test starts over once
     * a device is connected. Any earlier headphone alert is dismissed first, so alertDialog tracks
     * only one.
     */
    private void showHeadphoneAlert() {
        if (!isAdded()) {
            return;
        }
        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
        }

        if (player != null && player.isPlaying()) {
            stopProgress(progressView);
            player.release();
            player = null;
        }
        if (handler != null) {
            handler.removeCallbacks(playNextRunnable);
        }

        enableSpeakerButtons();
        styleSpeakerButtons();

        alertDialog = AlertDialogFragment.newInstance(
                getString(R.string.earphone_alert_title),
                getString(R.string.alert_headphone_not_connected),
                diagnoseItem.getNegativeText(),
                diagnoseItem.getPositiveText(),
                false
        );
        alertDialog.setListener(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public boolean onPositiveClick() {
                // Clearing the sequence makes number taps return early until play builds a new
                // one.
                dismissAlertAndReset();
                return true;
            }

            @Override
            public void onNegativeClick() {
                // Same skip path as in the other two alerts.
                if (nextButton != null) {
                    nextButton.performClick();
                } else {
                    completeProgress(progressView, getShortProgressDuration());
                    pendingResult = new KeyValuePair(TEST_SOUND, 4001, false, true);
                }
            }
        });

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(alertDialog, alertDialog.getClass().getSimpleName());
        ft.commitAllowingStateLoss();
    }

    /**
     * Acts only once a headphone alert has been created. Clearing expectedSequence makes later
     * taps return early in onCountButtonClicked until play builds a new sequence.
     */
    private void dismissAlertAndReset() {
        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
            enableSpeakerButtons();
            styleSpeakerButtons();
            expectedSequence.clear();
        }
    }

    private void requestAudioSettingsPermission() {
        requestPermissions(new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, PERMISSION_REQ_CODE_AUDIO_SETTINGS);
    }

    /**
     * Reached only after the volume and device checks pass. It stops the countdown ring, swaps the
     * prompt texts for the help text, unlocks input and starts a new sequence.
     */
    private void showReplayButton() {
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
        prepareSequence();
        if(actionButton!=null){
            actionButton.setText(R.string.otex_re_play);
        }
    }

    /**
     * Each route counts only while the other is not connected. For example, with headphones
     * plugged in, a Bluetooth disconnect is ignored and bluetoothConnected is not updated. A route
     * becoming available dismisses the alert and resets the buttons and sequence. A route becoming
     * unavailable shows the headphone alert unless one is already visible, and other routes are
     * ignored.
     */
    @Override
    public void onRouteChanged(HeadsetMonitor.AudioRoute route, boolean available) {
        switch (route){
            case BLUETOOTH:
                System.out.println(route +":-"+available);
                if(headphoneConnected){
                    return;
                }
                bluetoothConnected = available;
                if (available) {
                    dismissAlertAndReset();
                    return;
                }else{
                    if (alertDialog != null && alertDialog.isVisible()) {
                        return;
                    }
                }
                break;
            case HEADPHONE:
                System.out.println(route +":-"+available);

                if(bluetoothConnected){
                    return;
                }
                headphoneConnected = available;
                if (available) {
                    dismissAlertAndReset();
                    return;
                }else{
                    if (alertDialog != null && alertDialog.isVisible()) {
                        return;
                    }
                }
                break;
            default:
                return;
        }
        showHeadphoneAlert();
    }

    /**
     * Releases any current player and pending runnable so an old sequence cannot keep playing into
     * the new one. The number of digits comes from getAudioSource.
     */
    private void prepareSequence() {
        int playCount = diagnoseItem.getAudioSource();
        if (player != null) {
            player.release();
            player = null;
        }
        if (handler != null) {
            handler.removeCallbacks(playNextRunnable);
        }
        // Values 1 to 8 match the eight number buttons. Shuffling and taking the first playCount
        // gives distinct digits, for example playCount 3 might give [5, 2, 7]. A playCount above 8
        // would make numbers.get throw.
        final int MAX_RANGE = 9;
        List<Integer> numbers = new ArrayList<>();
        for (int i = 1; i < MAX_RANGE; i++) {
            numbers.add(i);
        }
        Collections.shuffle(numbers);
        expectedSequence.clear();
        for (int i = 0; i < playCount; i++) {
            expectedSequence.add(numbers.get(i));
        }
        // soundQueue follows expectedSequence order, so taps must follow the order of play.
        soundQueue.clear();
        for (int i = 0; i < playCount; i++) {
            switch (expectedSequence.get(i)) {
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

        playNextClip();
    }
    /**
     * Releases the finished player before creating the next one. An empty queue leaves player
     * null, which ends playback.
     */
    private void playNextClip(){
        if(player!= null){
            player.release();
            player = null;
        }
        Integer nextId = soundQueue.poll();
        if(nextId!= null){
            player = MediaPlayer.create(getActivity(), nextId);
            // Each clip plays on the other stereo channel than the previous one.
            panRight = !panRight;
            // setVolume takes left then right. When panRight is true only the right channel sounds,
            // and otherwise only the left.
            player.setVolume(panRight ? 0f : 1f, panRight ? 1f : 0f);

            // Runs the runnable directly instead of posting it, so the clip starts at once.
            playNextRunnable.run();
        }
    }

}
