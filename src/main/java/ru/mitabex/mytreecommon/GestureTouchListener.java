/*
 * Turns raw touch events on a View into swipe, tap, double-tap and long-press callbacks. Every
 * MotionEvent passed to onTouch goes to one GestureDetector. The detector reports what it
 * recognises to the inner GestureHandler, which converts coordinates to whole pixels and calls the
 * overridable hooks. Each hook does nothing by default, so a subclass overrides only the gestures
 * it needs.
 */
package ru.mitabex.mytreecommon;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class processes swipes, long press and double tap.
 */
public class GestureTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public GestureTouchListener(Context context) {
        super();
        gestureDetector = new GestureDetector(context, new GestureHandler());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's answer is returned unchanged; when it is false, the View's own touch
        // handling also gets the event.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Receives the point where the fling started, not where it ended. onFling ignores the value
     * this returns.
     */
    public boolean onSwipeLeft(int x, int y) {
        return false;
    }

    public boolean onSwipeRight(int x, int y) {
        return false;
    }

    /**
     * The vertical hooks get no coordinates, and the value they return becomes the result of
     * onFling.
     */
    public boolean onSwipeUp() {
        return false;
    }

    public boolean onSwipeDown() {
        return false;
    }

    public boolean onTapUp(int x, int y) {
        return false;
    }

    public boolean onTapConfirmed(int x, int y) {
        return false;
    }

    public boolean onDoubleTapAt(int x, int y) {
        return false;
    }

    public void onLongPressAt(int x, int y) {

    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Both thresholds must pass. For example, diffX = 150 with velocityX = 300
                    // fires onSwipeRight, while diffX = 80 fires nothing.
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight((int) e1.getX(), (int) e1.getY());
                        } else {
                            onSwipeLeft((int) e1.getX(), (int) e1.getY());
                        }
                    }
                    // A mainly horizontal fling counts as handled even when it is too short or too
                    // slow to trigger a swipe.
                    result = true;
                } else if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                    if (diffY > 0) {
                        result = onSwipeDown();
                    } else {
                        result = onSwipeUp();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();
            onLongPressAt(x, y);
        }

        // Confirmed only when the tap is not the first tap of a double tap.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            //Code for one finger tap
            int x = (int) e.getX();
            int y = (int) e.getY();
            return onTapConfirmed(x, y);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            //Code for one finger tap
            int x = (int) e.getX();
            int y = (int) e.getY();
            // The detector fires this for every lifted single tap, including the first tap of a
            // double tap, so it arrives before onTapConfirmed would.
            return onTapUp(x, y);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            //Code for one finger double tap
            int x = (int) e.getX();
            int y = (int) e.getY();
            return onDoubleTapAt(x, y);
        }
    }
}
