/*
 * Runs a once-per-second timer that regenerates the time-based code, notices when the code
 * changes, and reports codes, seconds left and connectivity to an OtpManagerCallback. The
 * constructor stores the time difference in TimeDifferenceStore, builds the generator and
 * registers a connectivity receiver. start() must be called afterwards, as onResume does, before
 * any code is reported. A server time arrives through onSuccess, which recomputes the difference
 * in the store that each tick reads. onDestroy unregisters the receiver and clears the static
 * listener.
 */
package in.dortavel.udid_core.otp;

import android.content.Context;
import android.content.IntentFilter;
import android.os.CountDownTimer;

import java.util.Date;

public class OTPManager implements NetworkConnectivityListener, TimeUpdateListener {
    public final Context context;
    public final long refreshTime;
    public NetworkConnectivityReceiver connectivityReceiver = new NetworkConnectivityReceiver();
    public OtpCodeGenerator codeGenerator;
    public TimeSyncRequestListener syncListener;
    public IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    public OtpManagerCallback callback;
    public long expirationDuration = 5;
    /**
     * generationCount is -1 while stopped and counts code changes from 0 once running. tickCount
     * counts unchanged ticks since the last change.
     */
    public int tickCount = 0, currentOtp = 0, generationCount = -1;
    public String secretKey;
    /**
     * A Long.MAX_VALUE total with a 1000 ms interval ticks every second with no practical end, so
     * onFinish has nothing to do.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            int otp = 0;
            try {
                // Reads the shared store on every tick, so a sync takes effect on the next tick
                // without a restart. A failed generation goes to onError and skips the tick.
                otp = codeGenerator.generateOneTimePassCode(secretKey, TimeDifferenceStore.getInstance().getTimeDifference());
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null)
                    callback.onError(e.getMessage());
                return;
            }
            // Example with refreshTime 30: the first tick after start gets a code that differs
            // from currentOtp 0, so generationCount becomes 0 and the callback gets onTick(30) and
            // then the code. Following unchanged ticks report 29, 28 and so on until the code
            // changes and the count resets.
            if (currentOtp != otp) {
                currentOtp = otp;
                tickCount = 0;
                generationCount++;
                if (generationCount >= 0) {
                    // Each new code passes the fixed refreshTime to the generator again.
                    setExpirationDuration(refreshTime);
                    if (callback != null) {
                        callback.onTick(expirationDuration - tickCount);
                        callback.onOtpGenerated(otp);
                    }
                }
            } else {
                tickCount++;
                // Unchanged ticks count down from the first reported code on.
                if (generationCount >= 0)
                    if (callback != null)
                        callback.onTick(expirationDuration - tickCount);
            }
        }

        @Override
        public void onFinish() {

        }
    };

    public OTPManager(Context context, String secretKey, long timeDifference, long refreshTime,
                      OtpManagerCallback callback, TimeSyncRequestListener listener) {
        this.context = context;
        this.secretKey = secretKey;
        TimeDifferenceStore.getInstance().putTimeDiference(timeDifference);
        this.refreshTime = refreshTime;
        this.callback = callback;
        this.syncListener = listener;
        // Built with refreshTime, so the first reported code already has the right step.
        codeGenerator = new OtpCodeGenerator(refreshTime);
        // This registration is undone only in onDestroy. The receiver reaches this manager through
        // the static listener set on the next line.
        context.registerReceiver(connectivityReceiver, intentFilter);
        NetworkConnectivityReceiver.setConnectivityListener(this);
    }

    public final void stop() {
        // Resetting generationCount to -1 is what lets start() run again, and onTick(0) tells the
        // callback the countdown is cleared.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            generationCount = -1;
            currentOtp = 0;
            tickCount = 0;
            if (callback != null)
                callback.onTick(0);
        }
    }

    public final void setExpirationDuration(long duration) {
        expirationDuration = duration;
        codeGenerator.updateExpirationDuration(expirationDuration);
    }

    public final void start() {
        // Acts only from the stopped state, so calls made while codes are being reported do
        // nothing. cancel() comes before start() so only one schedule is active.
        if (countDownTimer != null && generationCount == -1) {
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }

    public void onDestroy() {
        NetworkConnectivityReceiver.setConnectivityListener(null);
        if (context != null)
            context.unregisterReceiver(connectivityReceiver);
    }

    public void onPause() {
        stop();
    }

    public void onResume() {
        start();
    }

    @Override
    public void onSuccess(long time) {
        syncNow(time);
    }

    public void onSyncButtonClicked() {
        if (syncListener != null)
            syncListener.onTimeSyncRequest(this);
    }

    public void syncNow(long time) {
        Date currentDate = new Date();
        // Server seconds minus local epoch seconds. For example, a server time of 1000 and a local
        // clock of 990000 ms give a difference of 10.
        long diff = time - (currentDate.getTime() / 1000);
        TimeDifferenceStore.getInstance().putTimeDiference(diff);
        // Starts the timer only if it is stopped; see start().
        start();
    }

    @Override
    public void whenConnected() {
        if (callback != null)
            callback.connectedToInternet();
        // Each reconnection requests a fresh server time and hands this manager over as the
        // TimeUpdateListener, whose onSuccess applies a returned time.
        if (syncListener != null)
            syncListener.onTimeSyncRequest(this);
    }

    @Override
    public void whenDisconnected() {
        if (callback != null)
            callback.disconnectedToInternet();
    }

    /**
     * Calls come from timer ticks, from stop(), and from the two connectivity callbacks.
     */
    public interface OtpManagerCallback {
        void onError(String message);

        void onOtpGenerated(int otp);

        void onTick(long tick);

        void connectedToInternet();

        void disconnectedToInternet();
    }
}
