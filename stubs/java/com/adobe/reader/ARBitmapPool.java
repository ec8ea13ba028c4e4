/*
 * Stand-in for the bitmap pool of the native PDF library behind com.adobe.reader, which cannot be
 * had here. Only the members the app uses.
 */
package com.adobe.reader;

import jp.co.sylalio.bepal.android.image.BitmapPool;

/**
 * The native library kept its page bitmaps in a pool over the app's BitmapPool. The stand-in's
 * page bitmaps are copied into the app's pool by the renderer, so this pool holds nothing itself.
 */
public class ARBitmapPool {

    public ARBitmapPool(BitmapPool bitmapPool) {
    }

    public void clear() {
    }

    public void onNewPDFDocument() {
    }

    public void releaseResource() {
    }
}
