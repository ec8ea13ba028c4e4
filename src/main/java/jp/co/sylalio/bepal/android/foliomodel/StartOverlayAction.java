/*
 * Action adding a stopAtEnd flag, false by default, to its target and loop count.
 */
package jp.co.sylalio.bepal.android.foliomodel;

final public class StartOverlayAction extends OverlayAction {
    public boolean stopAtEnd;

    public StartOverlayAction() {
        stopAtEnd = false;
    }
}
