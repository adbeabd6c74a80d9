/*
 * Draws a blue stroked rectangle for each box in its target list. setTargets may be called from
 * any thread: it copies the boxes while holding the view's monitor and requests a redraw with
 * postInvalidate. onDraw reads the same list under that same monitor.
 */
package it.ies.support.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view to show the rectangles around the text.
 */
public final class OverlayView extends View {
    private final Paint paint;

    private final List<Rect> targets = new ArrayList<>();

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final float density = context.getResources().getDisplayMetrics().density;
        paint = new Paint();
        // The stroke is 2 dp, scaled by the screen density; at a density of 3.0 it is 6 px wide.
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected  void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            for (Rect target : targets) {
                canvas.drawRect(target, paint);
            }
        }
    }

    /** Repaints the view with the new collection of target rectangles. */
    public void setTargets(List<Rect> targets) {
        synchronized (this) {
            this.targets.clear();
            // The boxes are copied, so later changes to the caller's list do not affect what gets
            // drawn.
            this.targets.addAll(targets);
            this.postInvalidate();
        }
    }
}
