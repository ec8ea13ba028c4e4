package jp.co.sylalio.bepal.android.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;

/**
 * The one gesture detector of the folio view. It is fed the touch events no view consumed (from
 * FolioActivity) and those web views pass on in screen coordinates, and reports taps, scrolls,
 * flings and pinches to the {@link FolioViewGestureListener}, adding the end (onUp) and the
 * cancellation (onCancel) of each gesture.
 */
@Singleton
public class FolioViewGestureDetector {

    private final FolioViewGestureListener _listener;
    private final GestureDetector _gestureDetector;
    private final ScaleGestureDetector _scaleGestureDetector;

    /**
     * Set while a web view handles a pointer of its own; a new down is then left to it.
     */
    private volatile boolean _dpsHandlingPointer = false;

    @Inject
    public FolioViewGestureDetector(FolioViewGestureListener listener) {
        _listener = listener;

        final Context context = MainApplication.getAppContext();
        // Delayed messages (long press, confirmed single tap) are handled on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        _gestureDetector = new GestureDetector(context, listener, handler);
        _scaleGestureDetector = new ScaleGestureDetector(context, listener, handler);
        // A double tap belongs to the views; it does not start a one-finger zoom.
        _scaleGestureDetector.setQuickScaleEnabled(false);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = _scaleGestureDetector.onTouchEvent(event);
        handled |= _gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                handled |= _listener.onUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                _listener.onCancel();
                break;
            default:
                break;
        }

        return handled;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        _dpsHandlingPointer = dpsHandlingPointer;
    }

    /**
     * True while a pinch is in progress.
     */
    public boolean isScaling() {
        return _scaleGestureDetector.isInProgress();
    }
}
