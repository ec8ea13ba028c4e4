/*
 * Loads the native reader library and keeps one reference-counted PdfDocument per file path. All
 * state is static, so every instance shares it and a new constructor call overwrites it.
 * newPdfDocument hands out a cached or new document with one added reference, and
 * releasePdfDocument drops one, closing and unmapping the document at zero. The document currently
 * rendering holds one extra reference, moved by onGetPageBitmap; releaseResources and close tear
 * the state down.
 */
package com.adobe.reader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;


public class PdfLibrary {

    private static boolean _initialized = false;

    private static Context _appContext = null;

    private static ARViewer _arViewer = null;

    private static PdfDocument _currentPdf = null;

    private static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    public PdfLibrary(Context applicationContext) {
        if (applicationContext == null) {
            throw new NullPointerException("context was null");
        }
        final String applicationLibDir = applicationContext.getApplicationInfo().dataDir
                + "/lib/libAdobeReader.so";

        final boolean nInitLibrary = JNIInitializer.ensureInit(applicationLibDir);

        // On failure the other static fields are not set here, and newPdfDocument then returns
        // null.
        _initialized = nInitLibrary;
        if (_initialized) {
            _appContext = applicationContext;
            ARApp.init(_appContext);
            _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
            _arViewer = new ARViewer(_appContext, this);
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    public synchronized void close() {
        if (_initialized) {
            if (_arViewer != null) {
                _arViewer.close();
                _arViewer = null;
            }
            if (_pdfDocMap != null) {
                _pdfDocMap.clear();
                _pdfDocMap = null;
            }
            ARApp.close();
            _appContext = null;
            _initialized = false;
        }
    }

    /**
     * Each non-null result needs a matching releasePdfDocument; for example two calls with the
     * same path return the same object with a count of two. Returns null when the native library
     * did not initialize.
     */
    public synchronized PdfDocument newPdfDocument(final String filePath) {
        PdfDocument result = null;
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }
        if (_initialized) {
            ARApp.getBitmapPool().onNewPDFDocument();
            result = _pdfDocMap.get(filePath);
            if (result == null) {
                result = new PdfDocument(this, filePath);
                _pdfDocMap.put(filePath, result);
            }
            result.AddRef();
        }
        return result;
    }

    public synchronized void releasePdfDocument(final PdfDocument pdfDocument) {
        if (!_initialized || pdfDocument == null) {
            return;
        }
        if (pdfDocument.Release() == 0) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDocument.getFilePath());

            pdfDocument.close();
            // Removing the path at zero means the next newPdfDocument for it builds a fresh
            // document.
            _pdfDocMap.remove(pdfDocument.getFilePath());
        }
    }

    public synchronized void onGetPageBitmap(final PdfDocument nextPdfDoc) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", nextPdfDoc.getFilePath());

        // The previous document is released before the new one gains its reference; nextPdfDoc
        // must not be null.
        releasePdfDocument(_currentPdf);

        _currentPdf = nextPdfDoc;
        _currentPdf.AddRef();
    }

    public void postToWorkerThread(final Runnable workerFunc) {
        // Copied to a local because this method is not synchronized and close can null the field
        // between the check and the call; with no viewer the runnable is dropped.
        final ARViewer viewer = _arViewer;
        if (viewer != null) {
            viewer.postToWorkerThread(workerFunc);
        }
    }

    public synchronized void releaseResources() {
        if (_initialized) {
            releasePdfDocument(_currentPdf);
            _currentPdf = null;

            // Anything still mapped after dropping the current reference was never released by its
            // holder; those documents are closed and forgotten, though holders keep their objects.
            if (!_pdfDocMap.isEmpty()) {
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected",
                        _pdfDocMap.size());
                for (Map.Entry<String, PdfDocument> entry : _pdfDocMap.entrySet()) {
                    PdfDocument pdfDoc = entry.getValue();
                    pdfDoc.close();
                }
                _pdfDocMap.clear();
            }

            trimCache(null);
            ARApp.getBitmapPool().releaseResource();
        }
    }

    public synchronized void trimCache(ARDocViewManager pdfViewManager) {
        if (_arViewer != null) {
            _arViewer.trimCache(pdfViewManager);
        }
    }

    public void setDPI(final double dpi) {
        if (_arViewer != null) {
            _arViewer.setDPI(dpi);
        }
    }

    public double getDPI() {
        // Reports 0.0 when no viewer exists, as before initialization or after close.
        return _arViewer != null ? _arViewer.getDPI() : 0.0;
    }

    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }
}
