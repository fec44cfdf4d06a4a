/*
 * Counts whole seconds on a java.util.Timer and shows the seconds left in an optional TextView,
 * calling the callback once the count reaches the total. Each tick runs on the timer's background
 * thread, so text and visibility changes are posted to the activity's UI thread. pause cancels the
 * timer but keeps elapsedSeconds, resume starts a new timer from that count, and reset zeroes the
 * count and hides the display.
 */
package in.dortavel.otex.diagnose.manual;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {

    public int totalSeconds = 0;

    public int elapsedSeconds = 0;

    public Callback2 callback;

    public TextView display;

    public Timer timer;

    public boolean paused = false;
    public final Activity activity;

    public CountdownTimer(Activity activity) {
        this.activity = activity;
    }

    public void setTotal(int totalSeconds) {
        this.totalSeconds = totalSeconds;
    }

    public void setDisplay(TextView display) {
        this.display = display;
    }

    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    /**
     * Does nothing while paused, so a paused countdown continues only through resume.
     * elapsedSeconds is not cleared here; call reset first to count from zero.
     */
    public void start() {
        if (paused) {
            return;
        }
        startTimer(1000, 1000);
        setDisplayVisibility(View.VISIBLE);
    }

    public final void startTimer(long delay, long period) {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so onFinished is called there too, not on the UI
                // thread. With a total of 5 the fifth tick cancels the timer, calls back and then
                // still shows 0; with a total of 0 the first tick finishes and shows -1.
                elapsedSeconds++;
                if (elapsedSeconds >= totalSeconds) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
                String text = String.valueOf(totalSeconds - elapsedSeconds);
                setDisplayText(text);
            }
        };
        timer.scheduleAtFixedRate(task, delay, period);
    }

    public final void setDisplayText(final String text) {
        if (display != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    display.setText(text);
                }
            });
        }
    }

    public void pause() {
        paused = true;
        cancelTimer();
    }

    public void resume() {
        if (paused) {
            startTimer(1000, 1000);
            paused = false;
        }
    }

    public void reset() {
        paused = false;
        elapsedSeconds = 0;
        cancelTimer();
        setDisplayVisibility(View.GONE);
    }

    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Also empties the text, so a display shown again stays blank until the next tick.
     */
    public final void setDisplayVisibility(final int visibility) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (display != null) {
                    display.setText("");
                    display.setVisibility(visibility);
                }
            }
        });
    }

    public interface Callback2 {
        void onFinished();
    }
}
