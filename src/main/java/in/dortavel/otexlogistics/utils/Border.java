/*
 * Drawable that paints only an outline inside its bounds; alpha and colour filter go straight to
 * its one Paint.
 */
package in.dortavel.otexlogistics.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A rectangular stroke of the given colour and width along the drawable's bounds.
 */
public class Border extends Drawable {
    public Paint paint;
    public int width;

    public Border(int color, int width) {
        this.width = width;
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width equals width, which draw also uses to inset the rectangle.
        paint.setStrokeWidth(width);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The stroke is centred on its path, so the path is inset by half the width.
        float half = width / 2f;
        // For bounds 0..100 and width 4 the rectangle runs 2..98, so the 4-pixel stroke covers
        // exactly 0..4 and 96..100, inside the bounds.
        canvas.drawRect(bounds.left + half, bounds.top + half, bounds.right - half, bounds.bottom - half, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the inside is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
