/*
 * Asset that adds a page index to the Uri and size. The constructor keeps the index the caller
 * passes in.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset {
    public int pageIndex;

    public PdfAsset(Uri uri, int pageIndex, Dimension size) {
        super(uri, size);
        this.pageIndex = 0;
        this.pageIndex = pageIndex;
    }
}
