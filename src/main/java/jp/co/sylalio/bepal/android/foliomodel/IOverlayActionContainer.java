/*
 * Marker interface with no members, implemented by OverlayActionGroup and OnEventOverlayBinding,
 * the types that hold actions.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public interface IOverlayActionContainer {
}
