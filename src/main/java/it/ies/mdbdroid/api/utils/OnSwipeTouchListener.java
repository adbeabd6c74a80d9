/*
 * Feeds every touch event to a GestureDetector whose fling callback classifies the gesture by its
 * dominant axis and calls one of four empty hooks, which subclasses override.
 */
package it.ies.mdbdroid.api.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Riconosce gli swipe (alto, destra, sinistra, basso) sulla vista a cui è assegnato; le
 * sottoclassi ridefiniscono solo i metodi che servono.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Minimum travel, in pixels, along the dominant axis for a fling to count as a swipe.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Minimum speed, in pixels per second, along that same axis.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    /**
     * Consuma solo lo swipe riconosciuto: il tocco resta alla vista (click sui campi).
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Without both the start and end events the distance cannot be measured, so the fling
            // is ignored.
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Only the larger axis is tested, and a tie goes to the vertical branch. Example:
            // diffX 150, diffY 40 and velocityX 300 call onSwipeRight.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) {
                    onSwipeBottom();
                } else {
                    onSwipeTop();
                }
                return true;
            }
            // Returning false leaves a short or slow fling unconsumed.
            return false;
        }
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
