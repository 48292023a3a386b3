package com.zendenor.removebackground.changephotobackground;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the view it is set on with one finger and scales it with two; with rotation enabled, two
 * fingers turn it as well. Positions are read in screen coordinates, so the view's own scale and
 * rotation do not disturb them.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private boolean rotationEnabled = false;
    /**
     * These are raw screen positions from the previous event, the baseline for the next move.
     */
    private float prevX, prevY, prevSpan, prevAngle;

    public interface TouchCallbackListener {
        void onTouchCallback(View v);

        void onTouchUpCallback(View v);
    }

    public MultiTouchListener enableRotation(boolean enabled) {
        rotationEnabled = enabled;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int pointer = 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The second finger resets the span and angle baselines so the first two-finger
                // move does not jump.
                prevSpan = span(event);
                prevAngle = angle(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = span(event);
                    float angle = angle(event);
                    // Scale changes by the span ratio. Fingers going from 100 to 200 px apart
                    // double it.
                    float scale = view.getScaleX() * span / prevSpan;
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    if (rotationEnabled) {
                        // The change in the line's angle between the fingers, in degrees, is added
                        // to the current rotation.
                        view.setRotation(view.getRotation() + angle - prevAngle);
                    }
                    prevSpan = span;
                    prevAngle = angle;
                } else {
                    // One finger moves the view by that finger's raw movement since the last
                    // event.
                    view.setTranslationX(view.getTranslationX() + event.getRawX(0) - prevX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY(0) - prevY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on dragging from where it is.
                pointer = event.getActionIndex() == 0 ? 1 : 0;
                break;
        }
        // The baseline is updated on every event, ACTION_DOWN included, so each move measures only
        // its own step.
        prevX = event.getRawX(pointer);
        prevY = event.getRawY(pointer);
        return true;
    }

    private static float span(MotionEvent event) {
        // Only pointers 0 and 1 are measured; any further finger is ignored.
        return (float) Math.hypot(event.getRawX(1) - event.getRawX(0), event.getRawY(1) - event.getRawY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getRawY(1) - event.getRawY(0), event.getRawX(1) - event.getRawX(0)));
    }
}
