/*
 * Abstract base for page assets, holding a Uri and an optional Dimension size.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.net.Uri;

abstract public class Asset {
    public Uri uri;
    public Dimension size;

    public Asset(Uri uri, Dimension size) {
        // The uri must be non-null, but the assert checks this only when assertions are enabled.
        assert uri != null;
        this.uri = uri;
        this.size = size;
    }
}
