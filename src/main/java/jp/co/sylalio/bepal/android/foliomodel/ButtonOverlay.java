/*
 * Bindable overlay for a button, with normal, down, selected and disabled assets for each
 * orientation and a state transition duration.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public class ButtonOverlay extends BindableOverlay {
    public Asset portraitNormalAsset;
    public Asset portraitDownAsset;
    public Asset portraitSelectedAsset;
    public Asset portraitDisabledAsset;
    public Asset landscapeNormalAsset;
    public Asset landscapeDownAsset;
    public Asset landscapeSelectedAsset;
    public Asset landscapeDisabledAsset;
    public int stateTransitionDuration;

    public ButtonOverlay(String id) {
        super(id);
        // The default of 500 matches MultiStateOverlay. Any of the eight assets may stay null.
        stateTransitionDuration = 500;
    }
}
