/*
 * Adds a crop box to a reference-counted bitmap; BitmapPool creates these through
 * refCountPdfBitmap only for bitmaps at sample size 1, and counting and pooling are inherited
 * unchanged.
 */
package jp.co.sylalio.bepal.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap {

    private Rect _cropBox       = null;
    private long _renderedDur   = 0l;
    
    public synchronized void setCropBox (Rect cropBox) {
        _cropBox = cropBox;
    }
    
    public synchronized Rect getCropBox() {
        return _cropBox;
    }
    
    public RefCountedPdfBitmap(Bitmap bitmap, Options bmOptions, BitmapPool pool) {
        super(bitmap, bmOptions, pool);
    }

}
