/*
 * Overlay for a still image in each orientation, with scaling, alignment, background color and PDF
 * thumbnail settings.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public class ImageOverlay extends Overlay {
    public int backgroundColor;
    public Asset portraitAsset;
    public Asset landscapeAsset;
    public ScalingBehavior scalingBehavior;
    public VerticalJustification verticalJustification;
    public HorizontalJustification horizontalJustification;
    public Asset portraitPdfThumbnail;
    public Asset landscapePdfThumbnail;
    public int pdfBackgroundColor;

    public ImageOverlay(String id) {
        super(id);

        // Read as ARGB color ints, 0x0 is fully transparent and 0xFFFFFFFF is opaque white. All
        // assets and thumbnails stay null until they are assigned.
        backgroundColor = 0x0;
        scalingBehavior = ScalingBehavior.NONE;
        verticalJustification = VerticalJustification.CENTER;
        horizontalJustification = HorizontalJustification.CENTER;
        pdfBackgroundColor = 0xFFFFFFFF;
    }
}
