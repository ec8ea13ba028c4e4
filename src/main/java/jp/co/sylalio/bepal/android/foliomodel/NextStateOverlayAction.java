/*
 * Action that steps its target's state in the direction chosen at construction, with stopAtEnd
 * defaulting to false.
 */
package jp.co.sylalio.bepal.android.foliomodel;

final public class NextStateOverlayAction extends OverlayAction {
    public boolean stopAtEnd;
    public boolean isForwardDirection;

    public NextStateOverlayAction(boolean isForwardDirection) {
        this.stopAtEnd = false;
        this.isForwardDirection = isForwardDirection;
    }
}
