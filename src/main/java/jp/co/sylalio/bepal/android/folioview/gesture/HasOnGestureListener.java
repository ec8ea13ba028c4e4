package jp.co.sylalio.bepal.android.folioview.gesture;

/**
 * A view that takes part in the central gesture handling. FolioViewGestureListener finds it under
 * the pointer and hands it the gestures through the listener it returns.
 */
public interface HasOnGestureListener {

    OnGestureListener getOnGestureListener();
}
