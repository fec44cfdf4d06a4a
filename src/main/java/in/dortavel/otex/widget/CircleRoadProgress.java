/*
 * Draws a grey ring with a blue arc over it and moves the arc by time. start resets the arc to
 * empty and complete runs on from wherever it is. Both go through animateTo, which records the
 * starting fraction, start time and duration that the tick runnable reads. The tick reposts itself
 * every 33 ms until the time is up, then sets the ring full and tells the listener. Both stop and
 * detaching from the window remove the pending tick.
 */
package in.dortavel.otex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring ("road") that fills as a test's time runs and tells its listener when it is full.
 */
public class CircleRoadProgress extends View {

    public final Paint roadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public float progress;
    public ProgressListener listener;
    /**
     * A main-looper handler, so ticks, drawing and the listener call all run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public float fromProgress;
    public long startTime;
    public long duration;
    /**
     * Moves the ring by the clock, not by an animator, so the time is kept even where system
     * animations are off.
     */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            if (elapsed >= duration) {
                setProgress(1f);
                if (listener != null) {
                    listener.onProgressFinished();
                }
            } else {
                // Linear from the starting fraction. For example, starting from 0.4 over 1000 ms,
                // at 500 ms the ring is at 0.4 + 0.6 × 0.5 = 0.7.
                setProgress(fromProgress + (1f - fromProgress) * elapsed / duration);
                handler.postDelayed(this, 33);
            }
        }
    };

    public CircleRoadProgress(Context context) {
        this(context, null);
    }

    public CircleRoadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        roadPaint.setStyle(Paint.Style.STROKE);
        roadPaint.setStrokeWidth(stroke);
        roadPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF1E88E5);
    }

    /**
     * Sets the filled part, 0 (empty) to 1 (full).
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Runs the ring from empty to full over durationMs; the listener (may be null) hears the end.
     * A duration of 0 with no listener leaves an idle, empty ring.
     */
    public void start(long durationMs, ProgressListener listener) {
        stop();
        this.listener = listener;
        setProgress(0f);
        // A zero duration with a listener still posts a tick, which finishes at once and tells the
        // listener on the next loop pass.
        if (durationMs > 0 || listener != null) {
            animateTo(durationMs);
        }
    }

    /**
     * Stops the ring where it is; the listener is kept for a later complete().
     */
    public void stop() {
        handler.removeCallbacks(tick);
    }

    /**
     * Runs the ring on to full within durationMs, then tells the listener of the last start().
     * The listener is always told after this call has returned.
     */
    public void complete(long durationMs) {
        stop();
        animateTo(durationMs);
    }

    public void animateTo(long durationMs) {
        fromProgress = progress;
        startTime = SystemClock.uptimeMillis();
        // Negative durations count as 0, so the first tick sees elapsed >= duration and finishes;
        // the division in tick is never reached with 0.
        duration = Math.max(0, durationMs);
        handler.post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = roadPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        // Centres the square bounds in a non-square view. The inset of half the stroke keeps the
        // ring's outer edge inside the view.
        bounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        canvas.drawArc(bounds, 0, 360, false, roadPaint);
        // -90 starts the arc at twelve o'clock and it sweeps clockwise; progress 0.25, for
        // example, draws a quarter round to three o'clock.
        canvas.drawArc(bounds, -90, 360 * progress, false, progressPaint);
    }

    /**
     * Told when the ring has run to its end.
     */
    public interface ProgressListener {
        void onProgressFinished();
    }
}
