/*
 * Bindable overlay for a scrollable frame. It holds child overlays for each orientation, optional
 * three-dimensional chunk grids of overlays, and scrollable bounds.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay {
    public final List<Overlay> portraitChildren;
    public final List<Overlay> landscapeChildren;
    public Overlay[][][] portraitOverlayChunkGrid;
    public Overlay[][][] landscapeOverlayChunkGrid;
    public boolean showScrollIndicators;
    public boolean allowVerticalScroll;
    public boolean allowHorizontalScroll;
    public Rect portraitScrollableBounds;
    public Rect landscapeScrollableBounds;

    public ScrollableFrameOverlay(String id) {
        super(id);

        // The child lists are final and start empty. The chunk grids and the scrollable bounds
        // stay null until they are assigned.
        portraitChildren = new ArrayList<>();
        landscapeChildren = new ArrayList<>();
        portraitScrollableBounds = null;
        landscapeScrollableBounds = null;
        // By default scroll indicators are on while vertical and horizontal scrolling are both
        // off.
        showScrollIndicators = true;
        allowVerticalScroll = false;
        allowHorizontalScroll = false;
    }
}
