/*
 * Identifies one requested preview by folio, orientation and width. The height is derived once, at
 * construction, from the folio's target dimensions, so the preview keeps that shape. Equality uses
 * folio, orientation and width only.
 */
package jp.co.sylalio.bepal.android.library.preview;

import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.TargetDimension;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;

public class PreviewDescriptor {
    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;

    public PreviewDescriptor(final Folio folio, final Orientation orientation, int width) {
        this.folio = folio;
        this.orientation = orientation;

        // Any width of zero or below is rejected, not only zero; folio and orientation are already
        // assigned, but the object is never returned.
        if (width <= 0) {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }

        TargetDimension targetDimensions = folio.getTargetDimensions();
        if (null != targetDimensions) {
            // The height works out to wide * width / narrow. For narrow 768, wide 1024 and width
            // 384, the ratio is 2.0 and the height is 512; the int cast drops any fraction.
            double aspectRatio = (double) targetDimensions.narrowDimension / (double) width;
            int height = (int)((double)targetDimensions.wideDimension / aspectRatio);
            this.dimensions = new Dimension(width, height);
        } else {
            // Without target dimensions, fall back to a fixed aspect ratio.
            int height = (int)((double) width * 1.777);
            this.dimensions = new Dimension(width, height);
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean e = false;

        if (null != o) {
            if (o == this) {
                e = true;
            } else if (o instanceof PreviewDescriptor) {
                PreviewDescriptor that = (PreviewDescriptor) o;
                // True only when folio, orientation and width all match; height is not compared.
                e = !(!that.folio.equals(this.folio) || !that.orientation.equals(this.orientation) || that.dimensions.width != dimensions.width);
            }
        }

        return e;
    }

    @Override
    public int hashCode() {
        // Each shift multiplies the running sum by four before the next hash is added.
        return (((folio.hashCode() << 2) + orientation.hashCode()) << 2) + dimensions.hashCode();
    }

    @Override
    public String toString() {
        return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
    }
}
