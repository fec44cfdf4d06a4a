/*
 * Keeps a sliding window of levels, one per STEP pixels of width, and redraws the whole surface
 * each time a level is added. synchronized stops two threads from changing the list or locking the
 * canvas at the same time.
 */
package in.dortavel.otex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.LinkedList;

/**
 * Draws the recent sound levels as vertical bars, newest on the right. addLevel may be called
 * from any thread: it draws through the surface holder.
 */
public class VisualizerView extends SurfaceView {

    /**
     * Bar spacing in pixels
     */
    public static final int STEP = 8;

    public final LinkedList<Integer> levels = new LinkedList<>();
    public final Paint paint = new Paint();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0, 150, 136));
        paint.setStrokeWidth(STEP / 2f);
    }

    /**
     * Adds a level (20·log10 of the mean square over 32768, so about -90 to 90) and redraws.
     */
    public synchronized void addLevel(int level) {
        levels.add(level);
        // A width of 0 before layout still keeps one level, so the list never grows without bound.
        while (levels.size() > Math.max(1, getWidth() / STEP)) {
            levels.removeFirst();
        }
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        float middle = getHeight() / 2f;
        int x = getWidth() - levels.size() * STEP;
        for (int value : levels) {
            // Maps -90..90 to a bar between zero and full height, clamped at both ends. For
            // example, level 0 gives 90/180, a bar spanning half the view's height.
            float half = middle * Math.max(0, Math.min(180, value + 90)) / 180f;
            canvas.drawLine(x, middle - half, x, middle + half, paint);
            x += STEP;
        }
        getHolder().unlockCanvasAndPost(canvas);
    }
}
