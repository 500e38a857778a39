/*
 * Draws its image as a circle. onDraw takes the drawable's bitmap and scales it so its shorter
 * side equals the view width. It then copies the top-left square of that size through a circular
 * mask. A missing or non-bitmap drawable, or a zero-sized view, draws nothing.
 */
package com.lorverex.momocart.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (! (drawable instanceof BitmapDrawable)) {
            return;
        }

        Bitmap b =  ((BitmapDrawable)drawable).getBitmap() ;
        if ( b == null )
            return;

        // A mutable ARGB_8888 copy is made on every draw, so the drawable's own bitmap is left
        // untouched.
        b = b.copy(Bitmap.Config.ARGB_8888, true);

        int w = getWidth(), h = getHeight();

        // Only the width is passed, so the result is a width-by-width square drawn at the top-left
        // corner.
        Bitmap roundBitmap =  getCroppedBitmap(b, w);
        canvas.drawBitmap(roundBitmap, 0,0, null);

    }

    private Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        Bitmap sbmp;

        // For example, a 400x200 bitmap with radius 100 gives smallest 200, factor 2, and a
        // 200x100 scaled bitmap.
        if(bmp.getWidth() != radius || bmp.getHeight() != radius) {
            float smallest = Math.min(bmp.getWidth(), bmp.getHeight());
            float factor = smallest / radius;
            sbmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() / factor), (int)(bmp.getHeight() / factor), false);
        }
        else {
            sbmp = bmp;
        }

        Bitmap output = Bitmap.createBitmap(radius,
                radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = Color.parseColor("#BAB399");
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, radius, radius);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // Integer division happens before the float conversion, so radius 101 gives r 50.
        float r = radius / 2;
        float border = 0.7f;

        canvas.drawCircle(r + border,
                r + border, r + 0.1f, paint);
        // SRC_IN keeps bitmap pixels only where the circle was painted, leaving the corners
        // transparent; the paint color only decides coverage.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect serves as source and destination, so the top-left radius-square of the
        // scaled bitmap is copied without further scaling.
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;
    }

}
