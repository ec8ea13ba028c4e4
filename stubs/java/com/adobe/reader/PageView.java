/*
 * Stand-in for the page renderer of the native PDF library behind com.adobe.reader, which cannot
 * be had here. Only the members the app uses. It checks that the file is a PDF and counts its
 * pages, and answers each page request with a plain white page bitmap of the requested size; it
 * draws no page content.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sylalio.bepal.android.pdf.PdfPageBitmapRequest;

/**
 * Answers on the calling thread: {@link PdfDocument#onOpened()} once the file is open, then
 * {@link PdfDocument#onPageBitmapReady} with the status first and the page number second.
 */
public class PageView {

    static final int STATUS_DONE = 0;
    static final int STATUS_FAIL = 1;
    static final int STATUS_OUT_OF_MEMORY = 7;

    private static final byte[] PDF_HEADER = { '%', 'P', 'D', 'F', '-' };
    /** Files up to this size are scanned for their page objects. */
    private static final long MAX_SCANNED_LENGTH = 16L * 1024 * 1024;
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final PdfDocument _document;
    private boolean _open = false;
    /** The number of pages, or -1 when it could not be counted (compressed object streams). */
    private int _pageCount = -1;

    public PageView(PdfDocument document) {
        _document = document;
    }

    public void openDocument(PdfPageBitmapRequest request) {
        if (open()) {
            _document.onOpened();
            getPageBitmap(request);
        } else {
            _document.onPageBitmapReady(STATUS_FAIL, request.pageNum, null, null);
        }
    }

    public void getPageBitmap(PdfPageBitmapRequest request) {
        if (!_open || request.pageNum < 0 || (_pageCount >= 0 && request.pageNum >= _pageCount)) {
            _document.onPageBitmapReady(STATUS_FAIL, request.pageNum, null, null);
            return;
        }

        // The requested size is the source rect of the page at the requested zoom.
        int width = 0;
        int height = 0;
        if (request.srcRect != null) {
            width = request.srcRect.width();
            height = request.srcRect.height();
        } else if (request.declaredSize != null) {
            width = (int) Math.round(request.declaredSize.width * request.zoomLevel);
            height = (int) Math.round(request.declaredSize.height * request.zoomLevel);
        }
        if (width <= 0 || height <= 0) {
            _document.onPageBitmapReady(STATUS_FAIL, request.pageNum, null, null);
            return;
        }

        final Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError error) {
            _document.onPageBitmapReady(STATUS_OUT_OF_MEMORY, request.pageNum, null, null);
            return;
        }
        bitmap.eraseColor(Color.WHITE);

        final Rect cropBox = request.declaredSize != null
                ? new Rect(0, 0, request.declaredSize.width, request.declaredSize.height)
                : new Rect(0, 0, width, height);
        _document.onPageBitmapReady(STATUS_DONE, request.pageNum, bitmap, cropBox);
    }

    /**
     * Requests are answered before getPageBitmap returns, so none is ever pending.
     */
    public void cancelGetPageBitmap() {
    }

    public void closeDocument() {
        closeDocumentInternal();
    }

    public void closeDocumentInternal() {
        _open = false;
        _pageCount = -1;
    }

    private boolean open() {
        final File file = new File(_document.getFilePath());
        if (!file.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            final byte[] header = new byte[PDF_HEADER.length];
            int read = 0;
            while (read < header.length) {
                final int count = in.read(header, read, header.length - read);
                if (count < 0) {
                    return false;
                }
                read += count;
            }
            for (int i = 0; i < PDF_HEADER.length; i++) {
                if (header[i] != PDF_HEADER[i]) {
                    return false;
                }
            }
            _pageCount = file.length() <= MAX_SCANNED_LENGTH ? countPages(file) : -1;
            _open = true;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Counts the page objects of an uncompressed PDF; -1 when none are found.
     */
    private static int countPages(File file) throws IOException {
        final byte[] content = new byte[(int) file.length()];
        final InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < content.length) {
                final int count = in.read(content, read, content.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        } finally {
            in.close();
        }
        final Matcher matcher = PAGE_OBJECT.matcher(new String(content, Charset.forName("ISO-8859-1")));
        int pages = 0;
        while (matcher.find()) {
            pages++;
        }
        return pages > 0 ? pages : -1;
    }
}
