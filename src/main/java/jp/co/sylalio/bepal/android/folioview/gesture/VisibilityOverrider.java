/*
 * Single-method contract through which an object reports whether it acts as visible.
 */
package jp.co.sylalio.bepal.android.folioview.gesture;

public interface VisibilityOverrider {

    public boolean actingVisible();
}
