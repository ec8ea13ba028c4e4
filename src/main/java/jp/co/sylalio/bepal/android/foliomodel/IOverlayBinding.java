/*
 * Marker interface with no members for the bindings stored in BindableOverlay.bindings.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public interface IOverlayBinding {
}
