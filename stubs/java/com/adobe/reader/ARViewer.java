/*
 * Stand-in for the viewer object of the native PDF library behind com.adobe.reader, which cannot
 * be had here. Only the members the app uses.
 */
package com.adobe.reader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Owns the worker thread of the PDF library and its rendering resolution.
 */
public class ARViewer {

    private static final double DEFAULT_DPI = 160.0;

    private final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "PdfLibraryWorker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile double _dpi = DEFAULT_DPI;

    public ARViewer(Context context, PdfLibrary pdfLibrary) {
    }

    public void close() {
        _worker.shutdownNow();
    }

    public void postToWorkerThread(Runnable workerFunc) {
        if (!_worker.isShutdown()) {
            _worker.execute(workerFunc);
        }
    }

    /**
     * The stand-in caches no rendered pages, so there is nothing to trim.
     */
    public void trimCache(ARDocViewManager pdfViewManager) {
    }

    public void setDPI(double dpi) {
        _dpi = dpi;
    }

    public double getDPI() {
        return _dpi;
    }
}
