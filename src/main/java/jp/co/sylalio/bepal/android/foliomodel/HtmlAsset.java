/*
 * Asset subtype for HTML content, adding nothing to the Uri and size held by Asset.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset {
    public HtmlAsset(Uri uri, Dimension size) {
        super(uri, size);
    }
}
