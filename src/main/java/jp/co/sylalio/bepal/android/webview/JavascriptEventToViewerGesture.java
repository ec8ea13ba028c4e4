/*
 * Turns touch events reported from page JavaScript into a choice of gesture owner: the web view or
 * the central gesture detector. A touchmove gives the gesture to the web view if JS consumed it or
 * the point can scroll. Otherwise, while no owner is set, it replays the stored down event and a
 * made-up move to the detector and cancels the web view's own gesture. An end, cancel or leave
 * either cancels the detector's gesture using the stored up event or replays the stored down and
 * up events to it. The web view holds the shared state: gesture target, latest down and up events,
 * and latest coordinates.
 */
package jp.co.sylalio.bepal.android.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector;

/**
 * Sends events from the JavaScript layer to the Viewer as gestures.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler
{
    /**
     * Filled in by the graph during the constructor and used only inside the Runnables posted to
     * the main looper.
     */
    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    private final DpsAbstractWebView _webView;

    public JavascriptEventToViewerGesture(DpsAbstractWebView inWebView)
    {
        // Injection runs first, so the detector field is set before any event can arrive through
        // this handler.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webView = inWebView;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onJSEvent(String inEventName, final int inX, final int inY, int inDX, int inDY,
                          final boolean consumed)
    {
        if ("touchstart".equals(inEventName))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");

            // Only on API level 15 does a touchstart mark the down as returned. On every other
            // level touchstart only logs.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                _webView.setDownReturned(true);
            }
        }
        if ("touchmove".equals(inEventName))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

            // If the JS was able to handle the event, let the WebView have control
            // rather than central gesture detector.
            if (consumed || canScroll(inX, inY, inDX, inDY))
            {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // Runs only when JS did not consume the move and no owner has been chosen yet. The
            // replay is posted to the main looper, so it runs on the main thread whatever thread
            // calls onJSEvent.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MotionEvent downEvent =
                                _webView.retrieveLatestDownEventForConsumption();

                        // Send the down event followed by a move.
                        if (_centralGestureDetector.isDpsHandlingPointer())
                        {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            if (downEvent != null)
                            {
                                // Setting the location to the raw values makes the event's local
                                // coordinates equal to its screen coordinates, so the detector
                                // gets screen-space positions. The event is recycled after use, so
                                // the retrieved event belongs to this code.
                                downEvent.setLocation(downEvent.getRawX(),
                                                      downEvent.getRawY());

                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                         "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                         downEvent.hashCode(),
                                         downEvent.getAction(),
                                         downEvent.getX(), downEvent.getY(),
                                         downEvent.getRawX(), downEvent.getRawY()
                                );
                                _centralGestureDetector.onTouchEvent(downEvent);
                                downEvent.recycle();
                            }

                            // Both downTime and eventTime are 0 and the meta state is 0. The
                            // position is the web view's latest recorded point.
                            final MotionEvent moveEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                     "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                     moveEvent.hashCode(),
                                     moveEvent.getAction(),
                                     moveEvent.getX(), moveEvent.getY(),
                                     moveEvent.getRawX(), moveEvent.getRawY()
                            );
                            _centralGestureDetector.onTouchEvent(moveEvent);

                            // A copy of the move with the action changed to ACTION_CANCEL is fed
                            // to the web view so it ends its own handling of the gesture. The copy
                            // is recycled first, then the original move.
                            final MotionEvent cancelEvent = MotionEvent.obtain(moveEvent);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEvent);
                            cancelEvent.recycle();

                            moveEvent.recycle();
                        }
                        else
                        {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }


        } else if ("touchend".equals(inEventName) || "touchcancel".equals(inEventName) || "touchleave".equals(inEventName))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

            // Every end-type event is handled on the main thread. The branch is chosen from
            // consumed and the current target when the Runnable runs.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // If the event was consumed by JS or the WebView was handling
                    // things, cancel the gesture in the central gesture detector;
                    // otherwise pass the down and up events on to it.
                    if (consumed || _webView.getGestureTarget() ==
                            GestureTarget.WEBVIEW)
                    {
                        // The stored up event gets the ACTION_CANCEL action, so the detector drops
                        // the gesture instead of finishing it. If no up event is stored, the
                        // detector receives nothing.
                        MotionEvent upEvent =
                                _webView.retrieveLatestUpEventForConsumption();
                        if (upEvent != null)
                        {
                            upEvent.setAction(MotionEvent.ACTION_CANCEL);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                     "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                     upEvent.hashCode(),
                                     upEvent.getAction(),
                                     upEvent.getX(), upEvent.getY(),
                                     upEvent.getRawX(), upEvent.getRawY()
                            );
                            _centralGestureDetector.onTouchEvent(upEvent);
                            upEvent.recycle();
                        }
                    }
                    else
                    {
                        // Let the down event be retrieved by making sure that the web
                        // view is reset and that the events are posted.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The down is sent before the up, so the detector sees a full
                                // press and release. Each is null-checked because either may not
                                // be stored, and each is recycled after the detector has it.
                                MotionEvent downEvent =
                                        _webView.retrieveLatestDownEventForConsumption();

                                // Send the down event followed by the up.
                                if (downEvent != null)
                                {
                                    _centralGestureDetector.onTouchEvent(downEvent);
                                    downEvent.recycle();
                                }

                                MotionEvent upEvent =
                                        _webView.retrieveLatestUpEventForConsumption();

                                if (upEvent != null)
                                {
                                    _centralGestureDetector.onTouchEvent(upEvent);
                                    upEvent.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean canScroll(int x, int y, int dx, int dy)
    {
        // slope starts at MAX_VALUE, so a move with dx 0 always takes the vertical test. dy / dx
        // is integer division before abs. For example, dx 10 and dy 5 give 0 (horizontal), dx 4
        // and dy -6 give 1 (vertical), and dx 3 and dy 2 give 0.
        int slope = Integer.MAX_VALUE;

        if (dx != 0)
        {
            slope = Math.abs(dy / dx);
        }

        // The horizontal case needs isOffsetX with x and dx both positive. The vertical case needs
        // isOffsetY with y and dy both positive. A zero or negative delta on the tested axis never
        // counts as scrollable.
        return (slope < 1 && _webView.isOffsetX() && x > 0 && dx > 0) ||
                (slope >= 1 && _webView.isOffsetY() && y > 0 && dy > 0);
    }
}
