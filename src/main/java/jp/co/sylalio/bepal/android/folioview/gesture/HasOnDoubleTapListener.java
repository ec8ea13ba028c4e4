package jp.co.sylalio.bepal.android.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that takes single taps confirmed and double taps from the central gesture handling.
 */
public interface HasOnDoubleTapListener {

    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
