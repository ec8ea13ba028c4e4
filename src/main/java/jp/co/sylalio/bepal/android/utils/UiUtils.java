package jp.co.sylalio.bepal.android.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Static helpers only.
 */
public final class UiUtils {

    /**
     *
     * Convert the dp to pixel based on the horizontal screen dpi.
     *
     * @param metrics
     * 				 DisplayMetrics of your device
     *
     * @param dp
     * 				 desired value in dp
     *
     * @return value in px
     */
    public static int dpToPx(final DisplayMetrics metrics, final float dp) {
        // Uses physical horizontal dpi rather than the density bucket; with xdpi 320, 10 dp
        // becomes 20 px.
        return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     *
     * Convert the sp to pixel based on screen density.
     *
     * @param metrics
     * 				 DisplayMetrics of your device
     *
     * @param sp
     * 				 desired value in sp
     *
     * @return value in px
     */
    public static int spToPx(final DisplayMetrics metrics, final float sp) {
        // scaledDensity includes the user's font scale; at 2.0, 14 sp becomes 28 px.
        return Math.round(sp * metrics.scaledDensity);
    }

    /**
     * Invalidate the view. For API levels earlier than 16, a call to
     * {@link android.view.View#postInvalidate()} will be made. For API levels 16 and later,
     * a call to {@link android.view.View#postInvalidateOnAnimation()} will be made instead.
     *
     * @param view view object.
     */
    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(final View view) {
        // postInvalidateOnAnimation exists only from API 16, so this check is what the NewApi
        // suppression relies on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postInvalidateOnAnimation();
        } else {
            view.postInvalidate();
        }
    }

    /**
     * Invoke a {@link View#setVisibility(int)} on a thread bound to the UI thread,
     * regardless of the thread calling this method. If this thread is already
     * on the UI thread, then the {@link View#setVisibility(int)} is invoked immediately.
     * @param view view object.
     * @param visibility the new visibility.
     */
    public static void postVisibility(final View view, final int visibility) {
        // A thread with no looper returns null and also takes the posting path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setVisibility(visibility);
        } else {
            // Runs later on the UI thread, after work already queued there.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Helper method to determine whether an absolute coordinate exists within a view's
     * bounding box. Note that this method stands alone, and as such, is prone to failure when
     * the view has undergone an arbitrary transformation matrix.
     *
     * @param view The view to be hit tested
     * @param ax   absolute coordinate of the pointer within the view
     * @param ay   absolute coordinate of the pointer within the view
     *
     * @return true if successfully "hit" in this view.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public static boolean childViewHitTest(final View view, final float ax, final float ay) {
        // ax and ay must be screen coordinates as well; the casts truncate, and the right and
        // bottom edges are excluded.
        final Rect vBounds = new Rect();
        final int[] vsXY = new int[2];
        view.getLocationOnScreen(vsXY);
        vBounds.set(vsXY[0], vsXY[1], vsXY[0] + view.getWidth(), vsXY[1] + view.getHeight());
        return vBounds.contains((int) ax, (int) ay);
    }

    /**
     * Given a child view's viewport (onscreen rectangle) and a parent view's viewport, determine
     * the rectangle containing the intersection of the two viewports, but expressed relative to
     * the parent viewport. This is convenient when drawing the child view, since we need to clip
     * the view given the parent view's coordinate space.
     *
     * @param parentViewport parent view's viewport (onscreen rectangle)
     * @param childViewport  child view's viewport (onscreen rectangle)
     * @param result         Rectangle into which results are written. This may not be null!
     */
    public static void setChildViewportRectRelativeToParentViewportRect(
            Rect parentViewport, Rect childViewport, Rect result) {

        if(result == null) {
            throw new IllegalArgumentException("Child Viewport should not be null");
        }

        // A null child yields an empty rectangle instead of an exception.
        if (childViewport == null) {
            result.set(0, 0, 0, 0);
        } else {
            if (result.setIntersect(childViewport, parentViewport)) {

                // Moves the intersection into parent coordinates; parent at (100, 200) and child
                // (150, 250, 300, 400) inside it give (50, 50, 200, 200).
                result.offset(-parentViewport.left, -parentViewport.top);

            } else {
                // the viewports don't intersect, in which case nothing will be drawn.
                result.set(0, 0, 0, 0);
            }
        }
    }
}
