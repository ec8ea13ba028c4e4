package jp.co.sylalio.bepal.android.pdf;

import android.graphics.Rect;

import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.HorizontalJustification;
import jp.co.sylalio.bepal.android.foliomodel.ScalingBehavior;
import jp.co.sylalio.bepal.android.foliomodel.VerticalJustification;

/**
 * This class is a simple struct describing a request for a bitmap of a PDF page.
 */
public class PdfPageBitmapRequest {

    //file path to the pdf which we want to make a snapshot of
    public String filePath = null;
    //page index
    public int pageNum = -1;
    //zoom level
    public double zoomLevel = 1.0;
    public double anchorZoomLevel = 1.0;
    //source region of the page
    public Rect srcRect = null;
    public Dimension declaredSize = null;
    //drawing constraints
    public Dimension windowSize = null;
    //what region on the page we are displaying
    public Rect viewportRect = null;
    //is this an overlay?
    public boolean isOverlay = false;

    public ScalingBehavior scalingBehavior = null;
    /**
     * Alignment defaults to the top-left; scalingBehavior has no default and stays null until set.
     */
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;

    /**
     * Fields are set directly. A pageNum of -1 and null rects or sizes mark values not yet
     * supplied.
     */
    public PdfPageBitmapRequest() {
    }
}
