/*
 * Shows a time-based code in a standalone activity, doing the same tick-and-compare work as
 * OTPManager but writing straight into its own views. onCreate reads the secret and code lifetime
 * from the launching intent, copies the time difference from TimeDifferenceStore, binds the views,
 * registers the connectivity receiver and builds the generator. onResume starts the
 * once-per-second timer, and onPause stops and resets it. Each tick generates a code from the
 * activity's own timeDifference field, which changes only through syncNow when a server time
 * arrives via onSuccess. Connectivity events swap the sync button with the offline label and
 * request a sync on reconnection.
 */
package in.dortavel.udid_core.otp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.dortavel.udid_core.R;
import in.dortavel.udid_core.UDIDCore;

import java.util.Date;
import java.util.Locale;

/**
 * For generating time based OTP or sync with server
 */
public class OtpGeneratorActivity extends Activity implements View.OnClickListener, NetworkConnectivityListener, TimeUpdateListener {

    public View progressView;
    public TextView connectLabel, otpText, timerText;
    public Button syncButton;
    public long expirationDuration = 5;
    /**
     * generationCount is -1 while stopped and counts code changes once the timer runs. tickCount
     * counts ticks since the last change.
     */
    public int tickCount = 0, currentOtp = 0, generationCount = -1;
    /**
     * Copied from the store in onCreate and replaced by syncNow. Ticks read this field, not the
     * store.
     */
    public long timeDifference = 0;
    public NetworkConnectivityReceiver connectivityReceiver = new NetworkConnectivityReceiver();
    public OtpCodeGenerator codeGenerator;
    public IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    public String secretKey;
    public TimeSyncRequestListener syncListener;
    /**
     * Ticks every second with no practical end, so onFinish is empty.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            int otp;
            try {
                // A failed generation skips the tick without any report, leaving the display as it
                // was.
                otp = codeGenerator.generateOneTimePassCode(secretKey, timeDifference);
            } catch (Exception e) {
                return;
            }
            // Unlike OTPManager, the first code after a start is not shown: generationCount goes
            // from -1 to 0 and the placeholder text appears, and codes appear only from the next
            // change. With expirationDuration 30, the screen then shows 30 and counts down 29 and
            // 28 on unchanged ticks.
            if (currentOtp != otp) {
                currentOtp = otp;
                tickCount = 0;
                generationCount++;
                if (generationCount > 0) {
                    // Setting correct expiration duration
                    setExpirationDuration(expirationDuration);
                    timerText.setText(String.format(Locale.getDefault(), "OTP expire in : %d", expirationDuration - tickCount));
                    otpText.setText(String.format(Locale.getDefault(), "%d", otp));
                } else {
                    otpText.setText(R.string.msg_generate_otp);
                }
                // To make sure that progressbar is hidden once otp is generated
                if (progressView.getVisibility() == View.VISIBLE)
                    progressView.setVisibility(View.GONE);
            } else {
                tickCount++;
                // Before the first shown code, unchanged ticks update nothing. After it, both
                // texts are rewritten on every tick.
                if (generationCount > 0) {
                    timerText.setText(String.format(Locale.getDefault(), "OTP expire in : %d", expirationDuration - tickCount));
                    otpText.setText(String.format(Locale.getDefault(), "%d", otp));
                }
            }
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Opens the OTP screen for the secret, with a code lasting otpValidityTimeSec seconds.
     */
    public static void startActivity(Context context, String secret, long otpValidityTimeSec, int otpDigitLength) {
        Intent intent = new Intent(context, OtpGeneratorActivity.class);
        intent.putExtra("secret_key", secret);
        intent.putExtra("time_to_refresh", otpValidityTimeSec);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.syncNowBtn) {
            // Sync with server time
            if (syncListener != null)
                syncListener.onTimeSyncRequest(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_generator);
        // The static listener and the receiver are undone together in onDestroy.
        NetworkConnectivityReceiver.setConnectivityListener(this);
        registerReceiver(connectivityReceiver, intentFilter);
        Intent intent = getIntent();
        // A missing extra gives a lifetime of 0, and the generator below is built with that same
        // value.
        expirationDuration = intent.getLongExtra("time_to_refresh", 0);
        timeDifference = TimeDifferenceStore.getInstance().getTimeDifference();
        secretKey = intent.getStringExtra("secret_key");
        progressView = findViewById(R.id.progressView);
        connectLabel = findViewById(R.id.connectLabel);
        otpText = findViewById(R.id.tv_otp);
        syncButton = findViewById(R.id.syncNowBtn);
        syncButton.setOnClickListener(this);
        timerText = findViewById(R.id.tv_timer);
        syncListener = UDIDCore.getInstance().getListener();
        codeGenerator = new OtpCodeGenerator(expirationDuration);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkConnectivityReceiver.setConnectivityListener(null);
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer(); // stop when activity goes to background
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer(); // re-start when activity get back to foreground
    }

    @Override
    public void onSuccess(long time) {
        syncNow(time);
    }

    @Override
    public void whenConnected() {
        // Reached through the receiver. The sync button appears, and a fresh server time is
        // requested at once with this activity as the TimeUpdateListener.
        syncButton.setVisibility(View.VISIBLE);
        connectLabel.setVisibility(View.GONE);
        if (syncListener != null)
            syncListener.onTimeSyncRequest(this);
    }

    @Override
    public void whenDisconnected() {
        syncButton.setVisibility(View.GONE);
        connectLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Returning generationCount to -1 is what lets startTimer run again. The views go back to the
     * placeholder state, so no code stays on screen while the timer is stopped.
     */
    public final void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            generationCount = -1;
            currentOtp = 0;
            tickCount = 0;
            timerText.setText("");
            otpText.setText(R.string.msg_generate_otp);
        }
    }

    public final void setExpirationDuration(long duration) {
        expirationDuration = duration;
        codeGenerator.updateExpirationDuration(expirationDuration);
    }

    /**
     * Posted with runOnUiThread so it can be called from any thread, and skipped once the activity
     * is finishing.
     */
    public final void showProgressView() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public final void syncNow(long time) {
        Date currentDate = new Date();
        // Server time in seconds minus local epoch seconds, stored in both the field and the
        // shared store.
        timeDifference = time - (currentDate.getTime() / 1000);
        TimeDifferenceStore.getInstance().putTimeDiference(timeDifference);
        startTimer();
    }

    public final void startTimer() {
        // Runs only while the activity is not finishing and the timer is stopped. A sync that
        // arrives after the first tick has produced a code therefore does not restart the timer,
        // and the next tick simply uses the new timeDifference. The spinner stays visible until
        // the first code is generated.
        if (!isFinishing() && countDownTimer != null && generationCount == -1) {
            showProgressView();
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }
}
