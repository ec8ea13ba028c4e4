/*
 * Overlay action carrying a state name alongside the target it inherits from OverlayAction.
 */
package jp.co.sylalio.bepal.android.foliomodel;

final public class ChangeStateOverlayAction extends OverlayAction {
    public String state;
}
