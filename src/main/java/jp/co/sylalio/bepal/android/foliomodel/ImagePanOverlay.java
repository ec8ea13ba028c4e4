/*
 * Overlay for a pannable image, with assets and initial viewports for each orientation and an
 * anchor point.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {
    public Asset portraitAsset;
    public Asset landscapeAsset;
    public Rect portraitInitialViewport;
    public Rect landscapeInitialViewport;
    public PointF anchorPoint;

    public ImagePanOverlay(String id) {
        super(id);
        // Only the anchor gets a default. The viewports and assets stay null until they are
        // assigned.
        anchorPoint = new PointF(0.5f, 0.5f);
    }
}
