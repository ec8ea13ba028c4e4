/*
 * Stand-in for the callback interface of the native PDF library behind com.adobe.reader, which
 * cannot be had here. Only the member the app uses.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Told the result of a page request: the status (0 done, 1 fail, 5 timeout, 6 interrupted,
 * 7 out of memory), the 0-based page number, the page bitmap and the page's crop box.
 */
public interface IPdfDocumentAdviseSink {

    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
