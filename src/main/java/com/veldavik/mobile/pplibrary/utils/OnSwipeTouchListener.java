package com.veldavik.mobile.pplibrary.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that reports horizontal flings as onSwipeLeft / onSwipeRight. A swipe must be
 * mostly horizontal, longer than the touch slop and faster than the minimum fling velocity.
 * It consumes the touches of the view it is set on.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private final int swipeDistanceThreshold;
    private final int swipeVelocityThreshold;

    public OnSwipeTouchListener(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        swipeDistanceThreshold = configuration.getScaledTouchSlop();
        swipeVelocityThreshold = configuration.getScaledMinimumFlingVelocity();
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true keeps the gesture so that a fling can be seen.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            if (Math.abs(distanceX) > Math.abs(distanceY)
                    && Math.abs(distanceX) > swipeDistanceThreshold
                    && Math.abs(velocityX) > swipeVelocityThreshold) {
                if (distanceX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
