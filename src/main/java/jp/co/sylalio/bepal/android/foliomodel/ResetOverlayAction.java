/*
 * Action with no fields of its own; only its type, target and loop count define it.
 */
package jp.co.sylalio.bepal.android.foliomodel;

final public class ResetOverlayAction extends OverlayAction {
}
