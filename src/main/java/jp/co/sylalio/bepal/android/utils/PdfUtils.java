package jp.co.sylalio.bepal.android.utils;

import android.graphics.Point;
import android.graphics.Rect;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.HorizontalJustification;
import jp.co.sylalio.bepal.android.foliomodel.PdfAsset;
import jp.co.sylalio.bepal.android.foliomodel.ScalingBehavior;
import jp.co.sylalio.bepal.android.foliomodel.VerticalJustification;
import jp.co.sylalio.bepal.android.image.BitmapFactory;

public class PdfUtils {
	
    public static boolean engraveRenderedDuration = false;
    
    /**
     * Each side is rounded to the nearest pixel. For example, 100x75 at scale 1.5 gives 150x113,
     * because 112.5 rounds up.
     */
    public static Dimension calScaledSize(Dimension size, double scale) {
    	return new Dimension((int)Math.round(size.width * scale), (int)Math.round(size.height * scale));
    }

    /*
     * Calculates the window rectangle of an overlay image inside the canvas bounding box
     * @param canvasBoundingBoxSize   Also known as frame
     * @param cropBoxSize  Also known as mediaBox
     * @param scalingBehaviour How to stretch the pdf to fit to the window
     * @param scale The custom scale set by user or begin state
     * @param verticalJustification Where to place the window vertically in relation to the frame
     * @param horizontalJustification Where to place the window horizontally in relation to the frame
     * @return window rectangle or null if sizes are incorrect 
     */
    public static Rect calculateOverlayRect(Dimension canvasBoundingBoxSize,
    		Dimension cropBoxSize, ScalingBehavior scalingBehaviour, double scale,  
    		VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
    	// Stays null and is returned as null when either size is null or isNull.
    	Rect windowRect = null;
    	// Quick sanity check
		if (canvasBoundingBoxSize == null || canvasBoundingBoxSize.isNull()) {
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
			return windowRect;
		}
		else if (cropBoxSize == null || cropBoxSize.isNull()) {
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
			return windowRect;
		}
		double xScale = (double)canvasBoundingBoxSize.width/(double)cropBoxSize.width;
		double yScale = (double)canvasBoundingBoxSize.height/(double)cropBoxSize.height;
		double xUserscale = scale;
		double yUserScale = scale;
		// ISOMORPHIC fits the whole crop box and keeps its aspect ratio. For example, canvas
		// 800x600 and crop 400x400 give scales 2.0 and 1.5, so min 1.5 yields a 600x600 window.
		// ANISOMORPHIC stretches each axis separately, and any other behaviour applies the
		// caller's scale to both axes.
		if (scalingBehaviour == ScalingBehavior.ISOMORPHIC) {
			double minScale = Math.min(xScale, yScale);
			xUserscale = minScale;
			yUserScale = minScale;
		}
		else if (scalingBehaviour == ScalingBehavior.ANISOMORPHIC) {
			xUserscale = xScale;
			yUserScale = yScale;
		}
		int windowWidth = (int)Math.round(cropBoxSize.width*xUserscale);
		int windowHeight = (int)Math.round(cropBoxSize.height*yUserScale);
		// Clamping the window to the canvas keeps the offsets below from going negative.
		windowWidth = Math.min(windowWidth, canvasBoundingBoxSize.width);
		windowHeight = Math.min(windowHeight, canvasBoundingBoxSize.height);

		// Work out extra calculations to put the window rectangle into position
		int xOffset = 0;
		int yOffset = 0;
		
		// vertical
		if (verticalJustification == VerticalJustification.TOP) {
			yOffset = 0;
		}
		else if (verticalJustification == VerticalJustification.BOTTOM) {
			yOffset = canvasBoundingBoxSize.height - windowHeight;
		} else {
			// Any justification other than TOP or BOTTOM centres the window. Integer division
			// drops an odd pixel, e.g. canvas 600 and window 301 give offset 149.
			yOffset = (canvasBoundingBoxSize.height - windowHeight)/2;	
		}
		
		// horizontal
		if (horizontalJustification == HorizontalJustification.LEFT) {
			xOffset = 0;
		}
		else if (horizontalJustification == HorizontalJustification.RIGHT){
			xOffset = canvasBoundingBoxSize.width - windowWidth;
		} else {
			xOffset = (canvasBoundingBoxSize.width - windowWidth)/2;			
		}
		windowRect = new Rect(xOffset, yOffset, xOffset+windowWidth, yOffset+windowHeight);
		return windowRect;		
    }
    
    /*
     * Image and text asset internal draw 
     * @param canvasBoundingBoxSize   Also known as frame
     * @param cropBoxSize  Also known as mediaBox
     * @param viewportClipBoxSize null or empty to avoid clipping. This clips to the viewport
     * @param scaleBehaviour How to stretch the pdf to fit to the window
     * @param scale The custom scale set by user or begin state
     * @param verticalJustification Where to place the window vertically in relation to the frame
     * @param horizontalJustification Where to place the window horizontally in relation to the frame
     * @return source rectangle of the original image, clipped to the viewport for drawing into the destination window
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension canvasBoundingBoxSize,
    		Dimension cropBoxSize, Rect viewportClipBoxSize, ScalingBehavior scaleBehaviour, double scale,  
    		VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {

		// Bitmap size uses the caller's scale directly, whatever the scaling behaviour.
		int scaledBitmapWidth = (int)Math.round(cropBoxSize.width*scale);
		int scaledBitmapHeight = (int)Math.round(cropBoxSize.height*scale);
		Rect bitmapRect = new Rect(0, 0, scaledBitmapWidth, scaledBitmapHeight);
		Point cropBoxOffset = calculateOverlayOffset(canvasBoundingBoxSize, cropBoxSize, scaleBehaviour, scale, verticalJustification, horizontalJustification);
		if (cropBoxOffset == null)
			return new Rect();
	
		// Translate the crop box
		bitmapRect.offset(cropBoxOffset.x, cropBoxOffset.y);
		// Intersect the viewport if valid
		if (viewportClipBoxSize != null && !viewportClipBoxSize.isEmpty())
			bitmapRect.intersect(viewportClipBoxSize);
        // Translate the cropBox's offset
        if (cropBoxOffset != null) {
            // Shifts the clipped rectangle back into bitmap coordinates while keeping its clipped
            // width and height. For example, offset x 100 with the viewport starting at 150 gives
            // left 50.
            int left = bitmapRect.left >= cropBoxOffset.x ? bitmapRect.left - cropBoxOffset.x : bitmapRect.left;
            int top = bitmapRect.top >= cropBoxOffset.y ? bitmapRect.top - cropBoxOffset.y : bitmapRect.top;
            int right = left + bitmapRect.width();
            int bottom = top + bitmapRect.height();

            bitmapRect.set(left, top, right, bottom);
        }
		return bitmapRect;		
    }
    
    /* Calculates the maximum anchor scaling factor */
    public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {
        int maxDim;
        float maxE;

        if ((asset != null) && (!asset.size.isNull())) {
           maxDim = Math.max(asset.size.width, asset.size.height);
            maxE = (float)BitmapFactory.MAX_BITMAP_SIZE / maxDim;
         } else {
            maxE = 1.0f;
         }
        return maxE;
    }
    
    /**
	 * Calculate the top left point within the rectangle frame size where the bitmap will be drawn
	 */
    private static Point calculateOverlayOffset(Dimension canvasBoundingBoxSize,
    		Dimension cropBoxSize, ScalingBehavior scaleBehaviour, double scale,  
    		VerticalJustification verticalJustification, HorizontalJustification horizontalJustification){
		Rect windowRect = calculateOverlayRect(canvasBoundingBoxSize, cropBoxSize, scaleBehaviour, scale,  
				verticalJustification, horizontalJustification);
		if (windowRect == null)
			return null;
		return new Point(windowRect.left, windowRect.top);
	}
    
}
