/*
 * Draws a filled circle from which a pie wedge is erased, growing clockwise from the top as
 * progress goes from 0 to 1. Drawing goes into an offscreen bitmap sized in onSizeChanged, because
 * the CLEAR transfer mode used to cut the wedge erases pixels of that bitmap rather than the
 * window. onDraw then copies the bitmap to the screen. start drives progress with a linear
 * ValueAnimator, and stop cancels it and empties the view.
 */
package in.dortavel.otexlogistics.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.ColorInt;

import in.dortavel.otexlogistics.R;

import java.util.concurrent.TimeUnit;

public class TimerView extends View {
    public Paint circlePaint;
    public Paint arcPaint;
    public RectF bounds, insetBounds;
    public Bitmap bitmap;
    public Canvas canvas;
    public ValueAnimator animator;
    public float sweepAngle;

    public TimerView(Context context) {
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        @ColorInt int color = Color.RED;
        if (attrs != null) {
            TypedArray value = context.obtainStyledAttributes(attrs, R.styleable.TimerView);
            if (value != null) {
                // Reads the first attribute of the TimerView styleable as the circle colour,
                // falling back to red.
                color = value.getColor(0, Color.RED);
                value.recycle();
            }
        }

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(color);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(Color.DKGRAY);
        // CLEAR mode makes the arc erase what the circle painted under it instead of drawing grey.
        arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Relies on onSizeChanged having created this.canvas and bitmap first. The whole bitmap is
        // wiped every frame so that old wedges do not persist.
        this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // At zero sweep nothing is drawn, so a stopped timer shows an empty view. At progress 1
        // the 360-degree wedge erases the whole circle.
        if (sweepAngle > 0) {
            this.canvas.drawOval(insetBounds, circlePaint);
            // In Canvas angles 270 degrees is the top. The wedge uses the full bounds so that it
            // reaches past the inset circle's edge.
            this.canvas.drawArc(bounds, 270f, sweepAngle, true, arcPaint);
        }

        canvas.drawBitmap(bitmap, 0f, 0f, null);
    }

    // Uses the width spec for both dimensions so the view stays square.
    @Override
    public void onMeasure(int parentWidth, int parentHeight) {
        super.onMeasure(parentWidth, parentWidth);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if ((w != oldw) || (h != oldh)) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            canvas = new Canvas(bitmap);
        }
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    public final void setProgress(float progress) {
        // For example, progress 0.25 gives a 90-degree wedge, from the top round to three o'clock.
        sweepAngle = 360f * progress;
        invalidate();
    }

    public void start(int durationInSeconds, Animator.AnimatorListener listener, int repeatCount) {
        // Cancels any running animation first, so two animators never drive this view at once.
        stop();
        animator = ValueAnimator.ofFloat(0f, 1f);
        // A repeatCount of 0 runs once, and the duration is whole seconds converted to
        // milliseconds.
        animator.setDuration(TimeUnit.SECONDS.toMillis(durationInSeconds));
        animator.setRepeatCount(repeatCount);
        animator.setInterpolator(new LinearInterpolator());
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.addUpdateListener(animation -> setProgress((float) animation.getAnimatedValue()));
        animator.start();
    }

    public void stop() {
        // Does nothing unless an animation is running. cancel also notifies the listener given to
        // start.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
            setProgress(0f);
        }
    }

    public final void updateBounds() {
        // The inset is 3% of width on each side, so a 200-pixel view draws the circle from 6 to
        // 194.
        float inset = getWidth() * 0.03f;
        bounds = new RectF(0, 0, getWidth(), getHeight());
        insetBounds = new RectF(
                bounds.left + inset,
                bounds.top + inset,
                bounds.right - inset,
                bounds.bottom - inset
        );

        invalidate();
    }
}
