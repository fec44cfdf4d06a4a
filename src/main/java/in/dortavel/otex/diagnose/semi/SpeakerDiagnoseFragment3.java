/*
 * Runs an earpiece playback check: on resume it puts the audio system in communication mode with
 * the speakerphone off, so the bundled clip plays through the receiver. It asks once for
 * MODIFY_AUDIO_SETTINGS if that permission is missing. Tapping the action button lazily creates
 * the shared MediaPlayer, starts it and runs the circle progress for the clip's length. When the
 * progress ends, a Yes/No dialog submits an "sr" result. onPause sets normal mode with the
 * speakerphone on, then stops and releases the player; onDestroy releases any player still held.
 */
package in.dortavel.otex.diagnose.semi;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.SpeakerReceiverData;
import in.dortavel.otex.widget.AlertDialogFragment;
import in.dortavel.otex.widget.CircleRoadProgress;

/**
 * Passes itself to startProgress as the ProgressListener, so onProgressFinished runs when the
 * circle completes.
 */
public class SpeakerDiagnoseFragment3 extends DiagnoseFragment implements AudioManager.OnAudioFocusChangeListener, CircleRoadProgress.ProgressListener {

    private static final String ARG_SPEAKER_RECEIVER = "arg_speaker_receiver";

    /**
     * The test data travels in the arguments bundle, which Android restores when it recreates the
     * fragment.
     */
    public static SpeakerDiagnoseFragment3 newInstance(SpeakerReceiverData speakerReceiver) {
        SpeakerDiagnoseFragment3 instance = new SpeakerDiagnoseFragment3();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_SPEAKER_RECEIVER, speakerReceiver);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Must be supplied through newInstance, because onViewCreated and showMusicConfirmation call
     * methods on it without a null check.
     */
    public SpeakerReceiverData speakerReceiver;

    /**
     * Set in onCreate only when an activity is attached, so every use checks it for null.
     */
    public AudioManager audioManager;

    /**
     * Created on the first play and reused on replays; onPause and onDestroy release it and set it
     * to null, so the next play builds a fresh one.
     */
    public MediaPlayer player;

    public CircleRoadProgress circleProgress;

    /**
     * Set after the first request and never cleared, so the permission is asked for at most once
     * per fragment instance, even when it is denied and the fragment resumes again.
     */
    public boolean permissionRequested;

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return speakerReceiver;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            speakerReceiver = getArguments().getParcelable(ARG_SPEAKER_RECEIVER);
        }

        if (getActivity() != null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (audioManager != null) {
            // Communication mode with the speakerphone off sends playback to the earpiece; onPause
            // reverses both settings.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            audioManager.setSpeakerphoneOn(false);
        }

        // The audio mode has already been applied here, whether or not the permission is held.
        if (hasPermission(android.Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
            return;
        }

        //already requested
        if (permissionRequested) {
            return;
        }

        // request permissions on demand
        requestAudioPermission();

        // track requested state
        permissionRequested = true;
    }

    public final void requestAudioPermission() {
        requestPermissions(new String[]{android.Manifest.permission.MODIFY_AUDIO_SETTINGS}, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speaker_diagnose, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        circleProgress = view.findViewById(R.id.circleProgress);

        TextView actionButton = view.findViewById(R.id.diagnoseActionButton);
        actionButton.setVisibility(View.VISIBLE);

        // The action, next and previous buttons share onClick, which tells them apart by view id.
        actionButton.setOnClickListener(this);
        actionButton.setText(R.string.otex_play);

        TextView diagnoseTitle = view.findViewById(R.id.diagnoseTitle);
        // Title, message, help and the next and previous buttons are optional in the layout, but
        // the image and action button are used without a check.
        if (diagnoseTitle != null) {
            diagnoseTitle.setText(getDiagnoseContext().getTitle());
        }

        TextView diagnoseMessage = view.findViewById(R.id.diagnoseMessage);
        if (diagnoseMessage != null) {
            diagnoseMessage.setText(getDiagnoseContext().getMessage());
        }

        TextView diagnoseHelp = view.findViewById(R.id.diagnoseHelp);
        if (diagnoseHelp != null) {
            diagnoseHelp.setText(getDiagnoseContext().getHelpText());
        }

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(getDiagnoseContext().getIconRes());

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
    public void onClick(View view) {
        if (view.getId() == R.id.prevButton) {
            goToPrevious();
        } else if (view.getId() == R.id.nextButton) {
            // Next submits result code 4001 without requiring the clip to be played.
            submitResult(new KeyValuePair("sr", 4001, false, true));
        } else if (view.getId() == R.id.diagnoseActionButton) {
            ((TextView) view).setText(R.string.otex_re_play);
            // Each tap calls playMusic again, which reuses the existing player and restarts the
            // progress.
            playMusic();
        }
    }

    public final void playMusic() {
        if (player == null) {
            // MediaPlayer.create returns null when it fails, and then nothing plays and no
            // progress starts.
            player = MediaPlayer.create(getActivity(), R.raw.diagnose_music);
        }

        if (player != null) {
            player.start();

            // The duration is in milliseconds, so a 5000 ms clip gives a five-second circle that
            // finishes as the clip ends.
            startProgress(circleProgress, player.getDuration(), this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (audioManager != null) {
            // Normal mode with the speakerphone on reverses the earpiece routing set in onResume.
            audioManager.setMode(AudioManager.MODE_NORMAL);

            audioManager.setSpeakerphoneOn(true);
        }

        if (player != null) {
            player.stop();
            player.release();

            // The progress is reset and stopped only when a player exists, that is, when music was
            // started since the last pause.
            circleProgress.setProgress(0.0f);
            stopProgress(circleProgress);

            player = null;
        }
    }

    @Override
    public void onProgressFinished() {
        showMusicConfirmation();
    }

    private void showMusicConfirmation() {
        // Yes submits code 1 and No submits code 4005, both under the key "sr".
        AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(
                speakerReceiver.getTitle(),
                "Did you hear music from your receiver",
                "Yes", "No",
                false
        );

        alertDialog.setListener(new AlertDialogFragment.AlertDialogListener() {

            @Override
            public boolean onPositiveClick() {
                submitResult(new KeyValuePair("sr", 1, true));
                return true;
            }

            @Override
            public void onNegativeClick() {
                submitResult(new KeyValuePair("sr", 4005, false));
            }
        });

        // Without an activity the dialog is never shown, so no result is submitted.
        if (getActivity() == null) {
            return;
        }

        FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
        tx.add(alertDialog, "stf");
        // commitAllowingStateLoss avoids the exception a plain commit throws when the progress
        // finishes after the activity has saved its state.
        tx.commitAllowingStateLoss();
    }
}
