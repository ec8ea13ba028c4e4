package jp.co.sylalio.bepal.android.webview;

/**
 * Interface between the WebView and the class which handles the events.
 */
public interface JavascriptEventHandler
{
    /**
     * Called from JS to handle touch events.
     *
     * @param inEventName Event name which is passed from JS.
     * @param inX         X-coordinate of the event.
     * @param inY         Y-coordinate of the event.
     * @param inDX        DX since the start of the event.
     * @param inDY        DY since the start of the event.
     * @param consumed    True if the event was consumed, false otherwise.
     */
    void onJSEvent(String inEventName, int inX, int inY, int inDX, int inDY, boolean consumed);

    /**
     * Returns a value indicating if the point can scroll in the direction of the given
     * deltas, based on the CSS information pulled from the JS layer.
     *
     * @param x  X-coordinate for which scrolling is to be tested.
     * @param y  Y-coordinate for which scrolling is to be tested.
     * @param dx X-delta by which the scrolling will occur.
     * @param dy Y-delta by which the scrolling will occur.
     * @return True if the point can scroll in the given direction, false otherwise.
     */
    boolean canScroll(int x, int y, int dx, int dy);
}
