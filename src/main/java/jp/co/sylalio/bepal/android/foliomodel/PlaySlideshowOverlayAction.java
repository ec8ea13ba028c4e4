/*
 * Action for a slideshow on its target, with delay, direction, toggle and transition settings.
 */
package jp.co.sylalio.bepal.android.foliomodel;

final public class PlaySlideshowOverlayAction extends OverlayAction {
    public boolean stopAtEnd;
    public int delayInMs;
    public boolean reverseDirection;
    public boolean toggle;
    public int stateTransitionDurationInMs;

    public PlaySlideshowOverlayAction() {
        // The defaults give a 2000 ms delay and a 0 ms transition, with direction not reversed and
        // toggle off.
        stopAtEnd = false;
        delayInMs = 2000;
        reverseDirection = false;
        toggle = false;
        stateTransitionDurationInMs = 0;
    }
}
