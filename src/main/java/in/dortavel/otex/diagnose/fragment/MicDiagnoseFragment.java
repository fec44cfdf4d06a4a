/*
 * Runs a timed microphone check. Once RECORD_AUDIO is held and no headset or Bluetooth route is
 * active, a background task records mono 16-bit audio while the circular progress runs. It turns
 * each read into a level, keeps the highest in maxLevel and feeds the visualizer. When the
 * progress ends, onProgressFinished compares that peak with the test's threshold and either
 * submits a result or offers a retry. Route changes from HeadsetMonitor pause the check behind a
 * dialog and restart it on disconnect. Error paths and the skip button store codes in the shared
 * result field, and the progress finish decides whether a measurement replaces them.
 */
package in.dortavel.otex.diagnose.fragment;

import android.Manifest;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.HeadsetMonitor;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.MicTest;
import in.dortavel.otex.widget.AlertDialogFragment;
import in.dortavel.otex.widget.CircleRoadProgress;
import in.dortavel.otex.widget.VisualizerView;

public class MicDiagnoseFragment extends DiagnoseFragment implements HeadsetMonitor.Listener, CircleRoadProgress.ProgressListener {

    /**
     * Tried in this order by getSampleRate, and the first rate the device gives a buffer size for
     * is used.
     */
    public static final int[] sampleRates = { 44100, 22050, 16000, 11025 };

    /**
     * Read from the arguments in onCreate. It supplies the texts, the help text and the pass
     * threshold from getMaxAmplitude.
     */
    public MicTest diagnoseData;

    public Button nextButton;

    public VisualizerView visualizer;

    public CircleRoadProgress progress;

    public HeadsetMonitor audioRouteMonitor;

    /**
     * Only one route is tracked at a time: while one flag is set, onRouteChanged drops events for
     * the other, so only one of the two is ever true.
     */
    public boolean headphoneConnected, bluetoothConnected;

    /**
     * Holds only the headphone dialog. The retry dialog lives in a local variable of the same
     * name, so onPause and the visibility checks in onRouteChanged do not see it.
     */
    public AlertDialogFragment alertDialog;

    public MicRecordingTask recordingTask;

    /**
     * Set after the first request, so the next onResume that still finds the permission missing
     * stores the error code instead of asking again.
     */
    public boolean permissionRequested;

    /**
     * Written by the recording thread and read on the main thread, hence volatile. Its value -1
     * means no read has yet given a level of 0 or more, and onPreExecute resets it for each run.
     */
    public volatile int maxLevel = -1;

    /**
     * The entry given to submitResult. It may be set from the recording thread (4004), from
     * onResume (4002), from the skip paths (4001) or from a finished measurement.
     */
    public KeyValuePair result;

    public MicDiagnoseFragment() {
    }

    /**
     * The test model travels in the arguments bundle, and onCreate reads it back under the same
     * key.
     */
    public static MicDiagnoseFragment newInstance(MicTest diagnoseData) {
        MicDiagnoseFragment fragment = new MicDiagnoseFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_mic_diagnose", diagnoseData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from the recording thread about every 100 ms; it does nothing until onViewCreated has
     * bound the view.
     */
    public void updateVisualizer(int level) {
        if (visualizer != null) {
            visualizer.addLevel(level);
        }
    }

    @Override
    public void onRouteChanged(
            HeadsetMonitor.AudioRoute audioRoute, boolean connected) {
        // A connect shows the headphone dialog unless one is already visible, and that dialog
        // stops the progress. A disconnect dismisses it and restarts, but only if a headphone
        // dialog exists.
        switch (audioRoute) {
            case BLUETOOTH:
                System.out.println(audioRoute + ":-" + connected);
                if (headphoneConnected) return;
                bluetoothConnected = connected;
                if (connected) {
                    if (alertDialog == null || !alertDialog.isVisible()) {
                        showHeadphoneDialog();
                    }
                } else {
                    dismissAlertAndRestart();
                }
                break;
            case HEADPHONE:
                System.out.println(audioRoute + ":-" + connected);
                if (bluetoothConnected) return;
                headphoneConnected = connected;
                if (connected) {
                    if (alertDialog == null || !alertDialog.isVisible()) {
                        showHeadphoneDialog();
                    }
                } else {
                    dismissAlertAndRestart();
                }
                break;
        }
    }

    @Override
    public void onProgressFinished() {
        // Recording is told to stop first. A read still in progress may raise maxLevel after
        // that, so the level is taken once and judged as taken.
        if (recordingTask != null && !recordingTask.isCancelled()) {
            recordingTask.cancel(true);
        }

        int level = maxLevel;
        // Example: with a threshold of 40, a peak of 52 passes and a peak of 30 fails and leads to
        // the retry dialog.
        boolean pass = level >= diagnoseData.getMaxAmplitude();
        // A measured level replaces the result. With maxLevel still -1, a stored failure (4002,
        // 4004) is kept, and only without one is the comparison's outcome stored.
        if (level > -1 || result == null) {
            result = new KeyValuePair(
                    "me",
                    level,
                    pass
            );
        }
        // A retry is offered only when something was measured and it fell short.
        if (level > -1 && !pass) {
            showRetryDialog();
        } else {
            submitResult(result);
        }
    }

    /**
     * An AsyncTask can run only once, so every start needs a new task. A task still recording is
     * cancelled first, so it frees the microphone and the serial executor for the new one.
     */
    public final void startRecordingTask() {
        if (recordingTask != null && !recordingTask.isCancelled()) {
            recordingTask.cancel(true);
        }
        recordingTask = new MicRecordingTask();
        recordingTask.execute();
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return diagnoseData;
    }

    /**
     * Offered after a measured level fell short. Test Again resets the ring and starts a fresh
     * task, whose onPreExecute clears maxLevel and restarts the progress, so the next finish
     * judges only the new run.
     */
    public final void showRetryDialog() {
        if (isAdded()) {
            final AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(
                    getString(R.string.otex_mic_alert_title),
                    getDiagnoseContext().getHelpText(),
                    "Test Again",
                    "Skip",
                    false
            );
            alertDialog.setListener(new AlertDialogFragment.AlertDialogListener() {
                @Override
                public boolean onPositiveClick() {
                    alertDialog.dismiss();
                    progress.setProgress(0);
                    MicDiagnoseFragment.this.startRecordingTask();
                    return true;
                }

                @Override
                public void onNegativeClick() {
                    alertDialog.dismiss();
                    // Skip reports the measured level that fell short.
                    submitResult(result);
                }
            });
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Added through the child fragment manager and committed allowing state loss, so a
            // call made after the state was saved does not throw.
            transaction.add(alertDialog, alertDialog.getClass().getSimpleName());
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        // Next submits whatever is stored. The 4001 skip entry with its fourth flag is made only
        // when nothing was stored, so a stored error code or an earlier measurement is sent
        // unchanged.
        if (v.getId() == R.id.nextButton) {
            // if diagnose is skipped
            if (result == null) {
                result = new KeyValuePair(
                        "me",
                        4001,
                        false,
                        true
                );
            }
            submitResult(result);
        }
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            diagnoseData = getArguments().getParcelable("arg_mic_diagnose");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mic_diagnose, container, false);
    }

    /**
     * Undoes what onResume started: the task frees the microphone, the route monitor stops
     * reporting, the dialog goes and the progress stops. The next onResume then starts a whole new
     * run.
     */
    @Override
    public void onPause() {
        if (recordingTask != null && !recordingTask.isCancelled()) {
            recordingTask.cancel(true);
        }

        if (audioRouteMonitor != null) {
            audioRouteMonitor.release();
        }

        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
        }

        stopProgress(progress);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume without the permission, it is requested. On a later resume still
        // without it, 4002 is stored and the short progress runs, and its finish submits that code
        // because maxLevel is still -1. With the permission held, the check starts.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            if (!permissionRequested) {
                requestRecordPermission();
                permissionRequested = true;
            } else if (getActivity() != null && !isPermissionGranted(getActivity(), 27) && !permissionRequested) {
                showPermissionSettings();
                permissionRequested = true;
            } else {
                // stop the diagnose and return error
                result = new KeyValuePair(
                        "me",
                        4002,
                        false
                );
                startProgress(progress, getShortProgressDuration(), this);
            }
        } else {
            // register listener for output device status
            if (audioRouteMonitor != null) {
                audioRouteMonitor.startListening();
            }

            startDiagnosis();

            // enable next button
            if (nextButton != null) {
                nextButton.setEnabled(true);
            }
        }
    }

    public final void requestRecordPermission() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.circleProgress);
        visualizer = view.findViewById(R.id.visualizer_view);
        // A transparent surface format lets the layout behind show through the visualizer's
        // surface.
        visualizer.getHolder().setFormat(PixelFormat.TRANSPARENT);

        // title
        TextView title = view.findViewById(R.id.diagnoseTitle);
        title.setText(getDiagnoseContext().getTitle());

        // message
        TextView message = view.findViewById(R.id.diagnoseMessage);
        message.setText(getDiagnoseContext().getMessage());

        // next button
        nextButton = view.findViewById(R.id.nextButton);
        nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
        nextButton.setText(getDiagnoseContext().getPositiveText());
        nextButton.setOnClickListener(this);

        // previous button
        Button prevButton = view.findViewById(R.id.prevButton);
        if (prevButton != null) {
            prevButton.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            prevButton.setText(getDiagnoseContext().getNegativeText());
            prevButton.setOnClickListener(this);
        }

        // Created here but started only in onResume once the permission is held, and released in
        // onPause.
        audioRouteMonitor = new HeadsetMonitor(getActivity(), this);
    }

    /**
     * Stops the progress and replaces any earlier headphone dialog, so the field holds at most
     * one. Its positive action reruns startDiagnosis, which shows this dialog again while an input
     * device is still present. Its negative action goes through the next button's click path.
     */
    public final void showHeadphoneDialog() {
        if (isAdded()) {
            stopProgress(progress);

            if (alertDialog != null) {
                alertDialog.dismissAllowingStateLoss();
            }

            alertDialog = AlertDialogFragment.newInstance(
                    getString(R.string.otex_mic_alert_title),
                    getString(R.string.mic_alert_headphone_connected),
                    diagnoseData.getNegativeText(),
                    diagnoseData.getPositiveText(),
                    false
            );

            alertDialog.setListener(new AlertDialogFragment.AlertDialogListener() {
                @Override
                public boolean onPositiveClick() {
                    dismissAlertAndRestart();
                    return true;
                }

                @Override
                public void onNegativeClick() {
                    if (nextButton != null) {
                        nextButton.performClick();
                    } else {
                        // Without a next button, the ring is completed with the short duration and
                        // a skip entry under the key se is stored rather than submitted here.
                        completeProgress(progress, getShortProgressDuration());
                        result = new KeyValuePair(
                                "se",
                                4001,
                                false,
                                true
                        );
                    }
                }
            });

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(alertDialog, alertDialog.getClass().getSimpleName());
            transaction.commitAllowingStateLoss();
        }
    }

    public final void dismissAlertAndRestart() {
        // With no headphone dialog ever shown nothing restarts, so a disconnect that comes before
        // any connect is ignored.
        if (alertDialog == null) return;
        alertDialog.dismissAllowingStateLoss();
        startDiagnosis();
    }

    /**
     * Needs audioRouteMonitor, so it can only run after onViewCreated. With no input device the
     * recording and the progress start; otherwise the headphone dialog holds the run until the
     * route changes or the user answers.
     */
    public final void startDiagnosis() {
        if (audioRouteMonitor.isNoInputDevice()) {
            startRecordingTask();
            startProgress(progress, getProgressDuration(), this);
        } else {
            showHeadphoneDialog();
        }
    }

    /**
     * Records on the AsyncTask executor until cancelled. Failures are reported only by storing
     * 4004 in result; maxLevel then stays -1, so the progress finish keeps that code and submits
     * it without a retry.
     */
    public class MicRecordingTask extends AsyncTask<Void, Void, Void> {

        private MicRecordingTask() {
        }

        /**
         * getMinBufferSize returns ERROR_BAD_VALUE or ERROR for a rate it cannot use. Example: if
         * 44100 is rejected and 22050 accepted, 22050 is returned. -1 means every listed rate was
         * rejected.
         */
        public final int getSampleRate() {
            for (int rate : sampleRates) {
                int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {
                    return rate;
                }
            }
            return -1;
        }

        /**
         * samplesRead is the count returned by read, which for a short[] is in samples. The
         * method takes the mean of the squared samples, then 20·log10 of that over 32768. Example:
         * every sample 100 gives 10000, 10000/32768 ≈ 0.305, log10 ≈ -0.515, times 20 ≈ -10.3,
         * cast to -10. Squares fit in int, since 32768² is 2^30. A count of 0 gives NaN, which
         * casts to 0. A negative count gives log10(0) = -Infinity, which casts to
         * Integer.MIN_VALUE.
         */
        public final int getDecibels(int samplesRead, short[] rawData) {
            double sum = 0;
            double amplitude;
            for (int i = 0; i < samplesRead; i++) {
                sum += rawData[i] * rawData[i];
            }
            amplitude = sum / samplesRead;
            return (int) (20 * Math.log10(Math.abs(amplitude) / 32768d));
        }

        @Override
        public Void doInBackground(Void... params) {
            // Raises the pool thread running this task to audio priority before recording.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            // Find the best sample rate
            int rate = getSampleRate();
            if (rate == -1) {
                result = new KeyValuePair(
                        "me",
                        4004,
                        false
                );
                return null;
            } else {
                // Asked again for the chosen rate, since this byte count sizes both the recorder
                // and the read buffer.
                int bufferBytes = AudioRecord.getMinBufferSize(rate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufferBytes == AudioRecord.ERROR_BAD_VALUE || bufferBytes == AudioRecord.ERROR) {
                    result = new KeyValuePair(
                            "me",
                            4004,
                            false
                    );
                    return null;
                }

                // Example: 3584 bytes give a buffer of 1792 samples per read.
                short[] buffer = new short[bufferBytes / 2];    // 2 bytes in hextet
                AudioRecord recorder = null;

                try {
                    // create the new Audio Record
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 the builder is used; older versions use the constructor with
                        // the same source, rate, mono mask, 16-bit encoding and buffer size.
                        recorder = new AudioRecord.Builder()
                                .setAudioSource(MediaRecorder.AudioSource.MIC)
                                .setAudioFormat(new AudioFormat.Builder()
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .setSampleRate(rate)
                                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                        .build())
                                .setBufferSizeInBytes(bufferBytes)
                                .build();
                    } else {
                        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                bufferBytes);
                    }

                    // A constructed AudioRecord that cannot get the microphone stays uninitialized
                    // instead of throwing, so its state is checked and the object is released
                    // before returning.
                    if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        result = new KeyValuePair(
                                "me",
                                4004,
                                false
                        );

                        if (recorder != null) {
                            recorder.release();
                        }
                        return null;
                    }
                } catch (Throwable e) {
                    result = new KeyValuePair(
                            "me",
                            4004,
                            false
                    );
                    return null;
                }

                try {
                    recorder.startRecording();
                    int samplesRead;
                    int decibels;
                    long lastVizTime = 0;
                    // read the audio data until the task is cancelled
                    while (!isCancelled()) {
                        // read blocks until buffer.length samples arrive or returns a negative
                        // error code, and either count goes to getDecibels.
                        samplesRead = recorder.read(buffer, 0, buffer.length);

                        decibels = getDecibels(samplesRead, buffer);

                        // A level must exceed -1 to count. Example: every sample 100 gives -10, so
                        // maxLevel stays -1 and the run ends without a retry offer. A read needs a
                        // mean square above about 29205 (RMS near 171) to reach 0. A zero count
                        // gives 0, and a negative count gives Integer.MIN_VALUE.
                        if (decibels > maxLevel) {
                            maxLevel = decibels;
                        }

                        // refresh the visualizer at most every 100 ms
                        if ((System.currentTimeMillis() - lastVizTime) > 100) {
                            lastVizTime = System.currentTimeMillis();
                            updateVisualizer(decibels);
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    try {
                        // After recording starts, the microphone is freed only here, and only for
                        // an initialized recorder. Errors from stop and release are swallowed.
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            return null;
                        }
                        recorder.stop();
                        recorder.release();
                    } catch (Throwable ignored) {
                    }
                }
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the calling main thread inside execute, before doInBackground, so the peak
            // is cleared before any new read can set it.
            maxLevel = -1;
            // start progress
            startProgress(progress, getProgressDuration(), MicDiagnoseFragment.this);
        }
    }
}
