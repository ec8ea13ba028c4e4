/*
 * Stores and retrieves arbitrary data for each overlay, keyed by its Overlay.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import jp.co.sylalio.bepal.android.foliomodel.Overlay;

public interface IOverlayDataStore {

  void storeDataForOverlay(Overlay overlay, Object data);

  Object retrieveDataForOverlay(Overlay overlay);

}
