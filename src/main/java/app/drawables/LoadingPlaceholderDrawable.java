/*
 * Drawable that paints one anti-aliased oval in the system darker-grey colour across its whole
 * bounds. Alpha and colour-filter changes go to the shared Paint and trigger a redraw through
 * invalidateSelf.
 */
package app.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * Placeholder shown behind a logo while its image is not downloaded yet: one solid grey disc
 * filling the bounds. The texts name the firm the placeholder stands for.
 */
public class LoadingPlaceholderDrawable extends Drawable {

    public String titleText;
    public String subtitleText;

    /**
     * One Paint is reused for every draw, so alpha and colour-filter settings persist between
     * draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingPlaceholderDrawable(Resources resources) {
        paint.setColor(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null));
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds that are not square give an ellipse rather than a circle.
        canvas.drawOval(new RectF(getBounds()), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the oval stay unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
