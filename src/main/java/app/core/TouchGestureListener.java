/*
 * Turns raw touch events into callbacks for press, drag deltas, moves, release, taps, horizontal
 * and vertical swipes, and a two-finger pinch scale. touchMode tracks the state: 0 idle, 1 one
 * finger down, 2 pinching. Subclasses implement the callbacks. onTouch consumes every event and
 * ends by storing the position as previousPosition for the next drag delta.
 */
package app.core;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public abstract class TouchGestureListener implements View.OnTouchListener {
    /**
     * Pinch keeps this within 0 to 1.
     */
    public float scale = 0.5f;
    public PointF lastTouch = new PointF();
    public PointF previousPosition = new PointF();
    int touchMode = 0;
    float pinchStartDistance = 1.0f;
    public int swipeThreshold = 100;
    private float scaleAtPinchStart = 0.5f;

    public abstract void onTap(float x, float y);

    public abstract void onPressDown(float x, float y);

    public abstract void onDrag(float dx, float dy);

    public abstract void onMoved(float x, float y);

    public abstract void onRelease(float x, float y);

    public abstract void onHorizontalSwipe(boolean left);

    public abstract void onPinchScale(float scale);

    public abstract void onVerticalSwipe(boolean bottomTop);

    private float pinchDistance(MotionEvent event) {
        // Only pointers 0 and 1 are measured; extra fingers are ignored.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onPressDown(event.getX(), event.getY());
                lastTouch.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // A positive delta means the finger moved left or up since lastTouch.
                    float deltaX = lastTouch.x - event.getX();
                    float deltaY = lastTouch.y - event.getY();
                    // The delta is measured from the previous event of any kind, so the first move
                    // measures from the down position.
                    onDrag(event.getX() - previousPosition.x, event.getY() - previousPosition.y);
                    onMoved(event.getX(), event.getY());
                    if (Math.abs(deltaX) > swipeThreshold) {

                        if (deltaX < 0) {

                            Log.i("MyTouchControl", "Swipe Left to Right");
                            onHorizontalSwipe(true);
                        } else {

                            Log.i("MyTouchControl", "Swipe Right to Left");
                            onHorizontalSwipe(false);
                        }

                        // Resetting the anchor fires another swipe for each further threshold of
                        // travel: with threshold 100, moving from x=50 to 160 gives deltaX -110,
                        // so onHorizontalSwipe(true) fires and the anchor becomes 160.
                        lastTouch.x = event.getX();
                    }
                    if (Math.abs(deltaY) > swipeThreshold) {

                        if (deltaY < 0) {

                            Log.i("MyTouchControl", "Swipe Top to Bottom");
                            onVerticalSwipe(false);
                        } else {

                            Log.i("MyTouchControl", "Swipe Bottom to Top");
                            onVerticalSwipe(true);
                        }

                        lastTouch.y = event.getY();
                    }
                } else if (touchMode == 2) {
                    float pinchNewDistance = pinchDistance(event);
                    if (pinchNewDistance > 10f) {
                        // Spreading the fingers lowers scale: from 0.5 at start distance 200, 100
                        // gives 1.0 and 400 gives -0.5, clamped to 0.
                        scale = Math.min(1f, Math.max(0.0f, scaleAtPinchStart + (1.0f - pinchNewDistance / pinchStartDistance)));
                        onPinchScale(scale);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                onRelease(event.getX(), event.getY());
                // Distance is measured from lastTouch, which swipes may have moved; under 8 px on
                // both axes counts as a tap.
                int xDiff = (int) Math.abs(event.getX() - lastTouch.x);
                int yDiff = (int) Math.abs(event.getY() - lastTouch.y);

                if (xDiff < 8 && yDiff < 8) {
                    v.performClick();
                    onTap(event.getX(), event.getY());
                }
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchStartDistance = pinchDistance(event);
                // Fingers 10 px apart or less leave the mode unchanged, so no pinch starts and the
                // division above never uses such a small start distance.
                if (pinchStartDistance > 10f) {
                    scaleAtPinchStart = scale;
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any secondary finger returns to idle, so moves of the remaining finger
                // are ignored until the next down.
                touchMode = 0;
                break;
        }

        previousPosition.x = event.getX();
        previousPosition.y = event.getY();

        return true;
    }

}
