/*
 * Draws one text glyph in a given typeface, white and anti-aliased, centred in whatever bounds it
 * is given, with the text size set to the bounds' height on every draw. toBitmap() fixes the
 * bounds to a square of size pixels and paints into a new bitmap. The intrinsic width and height
 * report that same square, so a container that sizes by intrinsic dimensions gets the same result.
 * Alpha and colour filter are stored on the one shared paint, so they apply from the next draw on.
 */
package it.ies.support.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * One glyph of an icon font (fa_solid) drawn in white, centred in its bounds; toBitmap() renders
 * it at menu icon size (24dp) for MenuItem.setIcon.
 */
public class IconicFontDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String icon;
    private final int size;

    public IconicFontDrawable(Context context, Typeface typeface, String icon) {
        this.icon = icon;
        // 24 density-independent units turned into pixels and rounded: density 2.0 gives 48 px,
        // density 1.5 gives 36 px.
        this.size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        paint.setTypeface(typeface);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The size follows the bounds at each draw, so the glyph scales with whatever bounds the
        // host sets.
        paint.setTextSize(bounds.height());
        // baseline that puts the glyph's middle on the bounds' middle
        float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(icon, bounds.exactCenterX(), y, paint);
    }

    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw() reads them; as a side effect the drawable keeps these
        // bounds after the call.
        setBounds(0, 0, size, size);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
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
        // Only the glyph's pixels are painted and the rest stays transparent, so the drawable
        // cannot report itself as opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
