/*
 * Wraps one PDF file that PdfLibrary shares per path, counting holders with AddRef and Release.
 * Page requests go to the PageView: the first one, or any after closing, goes through
 * openDocument, and later ones render directly once onOpened marks the document open. An atomic
 * flag allows only one outstanding request; getPageBitmap sets it, and the result, a cancel or a
 * close clears it. Results are copied out to every attached sink.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.sylalio.bepal.android.pdf.PdfPageBitmapRequest;

public class PdfDocument {
    private int _refCount = 0;

    private List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();

    private AtomicBoolean _renderPending = new AtomicBoolean(false);

    private final PdfLibrary _pdfLibrary;

    private final String _filePath;

    private final PageView _pageView;

    /**
     * Volatile because getPageBitmap reads it without holding the lock that onOpened and close
     * write it under.
     */
    private volatile boolean _opened = false;

    public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
        _pageView = new PageView(this);
    }

    public synchronized void AddRef() {
        _refCount++;
    }

    /**
     * Returns the count left after the decrement, and PdfLibrary closes the document at zero; a
     * call at zero throws instead of going negative.
     */
    public synchronized int Release() {
        if (_refCount <= 0) throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        _refCount--;
        return _refCount;
    }

    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null && !_sinkList.contains(sink)) {
            _sinkList.add(sink);
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null && _sinkList.contains(sink)) {
            _sinkList.remove(sink);
        }
    }

    public boolean open() {
        return true;
    }

    public synchronized boolean isOpened() {
        return _opened;
    }

    public void close() {
        synchronized (this) {
            _renderPending.set(false);
            _opened = false;
        }
        _pageView.closeDocument();
    }

    public void postToWorkerThread(final Runnable workerFunc) {
        if (_pdfLibrary == null) throw new IllegalStateException("_pdfLibrary is null");
        _pdfLibrary.postToWorkerThread(workerFunc);
    }

    void closeInternal() {
        synchronized (this) {
            _renderPending.set(false);
            _opened = false;
        }
        _pageView.closeDocumentInternal();
    }

    public String getFilePath() {
        return _filePath;
    }

    public void getPageBitmap(PdfPageBitmapRequest request) {
        if (!_renderPending.compareAndSet(false, true)) {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
        // The library is told before rendering starts, so it makes this the current document and
        // drops its reference to the previous one.
        _pdfLibrary.onGetPageBitmap(this);

        if (!_opened) {
            _pageView.openDocument(request);
        } else {
            _pageView.getPageBitmap(request);
        }
    }

    public void cancelGetPageBitmap() {
        // getAndSet reports whether a request was pending, so the page view is asked to cancel
        // only when there is something to cancel.
        if (_renderPending.getAndSet(false)) {
            _pageView.cancelGetPageBitmap();
        }
    }

    public synchronized void trimCache(ARDocViewManager pdfViewManager) {
        if (_pdfLibrary != null) {
            _pdfLibrary.trimCache(pdfViewManager);
        }
    }

    public synchronized void onOpened() {
        _opened = true;
    }

    public PageView getPageView() {
        return _pageView;
    }

    public void onPageBitmapReady(final int status, final int pageNum,
                                  final Bitmap bitmap, final Rect cropBox) {
        // Cleared before dispatch so a sink can start the next request from its callback; the copy
        // lets sinks run outside the lock and attach or detach meanwhile.
        _renderPending.set(false);
        final List<IPdfDocumentAdviseSink> sinkList;
        synchronized (this) {
            sinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }
        for (IPdfDocumentAdviseSink sink : sinkList) {
            sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
        }
    }
}
