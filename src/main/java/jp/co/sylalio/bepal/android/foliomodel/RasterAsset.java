/*
 * Asset subtype for raster images, adding nothing to the Uri and size held by Asset.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset {
    public RasterAsset(Uri uri, Dimension size) {
        super(uri, size);
    }
}
