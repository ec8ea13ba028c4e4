/*
 * Declares a gesture callback contract that joins the tap, press and fling events of Android's
 * GestureDetector with onUp, onCancel and a three-step scroll exchange of canScroll, allowScroll
 * and doScroll, which passes integer offsets as Vector2D points. ScrollDescriptor bundles two such
 * offsets, consumed and delta. SimpleOnGestureListener implements this interface together with
 * GestureDetector.OnDoubleTapListener, giving every method a do-nothing body so a subclass
 * overrides only the callbacks it needs.
 */
package jp.co.sylalio.bepal.android.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {

    boolean onDown(MotionEvent e);

    void onShowPress(MotionEvent e);

    boolean onSingleTapUp(MotionEvent e);

    void onLongPress(MotionEvent e);

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    boolean onUp(MotionEvent e);

    void onCancel();

    /**
     * Point keeps x and y as public mutable ints, so the copy constructor here gives a separate
     * object whose fields can change without touching the source vector.
     */
    public class Vector2D extends Point {

        public Vector2D(Vector2D v) {
            // A null v throws NullPointerException when its x is read.
            super(v.x, v.y);
        }

        public Vector2D(int x, int y) {
            super(x, y);
        }
    }

    /**
     * Each descriptor starts with its own two zero vectors, so the fields are non-null unless a
     * caller reassigns them.
     */
    public static class ScrollDescriptor {

        public Vector2D consumed = new Vector2D(0, 0);
        public Vector2D delta = new Vector2D(0, 0);
    }

    public ScrollDescriptor canScroll(Vector2D position);

    public Vector2D allowScroll(Vector2D delta);

    public Vector2D doScroll(Vector2D delta, Vector2D overflow, ScrollDescriptor descriptor);

    public static class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {

        /**
         * Every boolean callback in this class returns false by default.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D position) {
            // The default reports no descriptor at all, not an empty one, so callers of this base
            // get null.
            return null;
        }

        @Override
        public Vector2D allowScroll(Vector2D delta) {
            // Returns the same object it was given, not a copy, so changing the result also
            // changes the caller's delta.
            return delta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D overflow, ScrollDescriptor descriptor) {
            // The default returns null rather than a zero vector.
            return null;
        }
    }
}
