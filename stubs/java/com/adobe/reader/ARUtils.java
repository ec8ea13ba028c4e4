/*
 * Stand-in for the utilities of the native PDF library behind com.adobe.reader, which cannot be
 * had here. Only the member the app uses.
 */
package com.adobe.reader;

import android.graphics.Bitmap;

public final class ARUtils {

    private ARUtils() {
    }

    /**
     * A debugging dump of a bitmap to external storage; the stand-in writes nothing.
     */
    public static void saveBitmapToSdCard(int index, Bitmap bitmap) {
    }
}
