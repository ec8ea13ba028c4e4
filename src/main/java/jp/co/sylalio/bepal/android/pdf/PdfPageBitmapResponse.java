package jp.co.sylalio.bepal.android.pdf;

import android.graphics.Rect;

import jp.co.sylalio.bepal.android.image.RefCountedPdfBitmap;

/**
 * This class is a simple struct holding the result of a PDF page bitmap request.
 */
public class PdfPageBitmapResponse {

    /**
     * status and pageNum start at -1, the bitmap and crop box at null.
     */
    public int status = -1;
    public int pageNum = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null;

    public PdfPageBitmapResponse() {

    }
}
