/*
 * Root of the overlay action hierarchy: every action and action group carries a loop count that
 * defaults to 1.
 */
package jp.co.sylalio.bepal.android.foliomodel;

abstract public class BaseOverlayAction {
    public int loopCount;

    public BaseOverlayAction() {
        loopCount = 1;
    }
}
