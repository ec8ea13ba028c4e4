/*
 * Stand-in for the page renderer of the native PDF library behind com.adobe.reader, which cannot
 * be had here. Only the members the app uses. It checks that the file is a PDF, reads its pages and
 * their crop boxes, and answers each page request with a plain white page bitmap of the requested
 * size and the page's crop box; it draws no page content.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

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
    private static final Pattern PAGE_TREE = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
    /** A page box [llx lly urx ury] in points. */
    private static final Pattern PAGE_BOX = Pattern.compile(
            "/(Crop|Media)Box\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    private final PdfDocument _document;
    private boolean _open = false;
    /**
     * Each page's crop box (null where the file gives none), or null when the pages could not be
     * read (compressed object streams).
     */
    private List<Rect> _pages = null;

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
        if (!_open || request.pageNum < 0 || (_pages != null && request.pageNum >= _pages.size())) {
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

        _document.onPageBitmapReady(STATUS_DONE, request.pageNum, bitmap, _pages != null ? _pages.get(request.pageNum) : null);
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
        _pages = null;
    }

    private boolean open() {
        final File file = new File(_document.getFilePath());
        if (!file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            final byte[] header = new byte[PDF_HEADER.length];
            ByteStreams.readFully(in, header);
            if (!Arrays.equals(header, PDF_HEADER)) {
                return false;
            }
            _pages = file.length() <= MAX_SCANNED_LENGTH
                    ? pageBoxes(new String(Files.toByteArray(file), StandardCharsets.ISO_8859_1)) : null;
            _open = true;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The crop box of each page object of an uncompressed PDF, in file order; a page without a box
     * of its own has the page tree's. Null when no page is found.
     */
    private static List<Rect> pageBoxes(String content) {
        final Matcher tree = PAGE_TREE.matcher(content);
        final Rect inherited = tree.find() ? box(content, tree.start()) : null;
        final List<Rect> boxes = new ArrayList<Rect>();
        final Matcher page = PAGE_OBJECT.matcher(content);
        while (page.find()) {
            final Rect own = box(content, page.start());
            boxes.add(own != null ? own : inherited);
        }
        return boxes.isEmpty() ? null : boxes;
    }

    /**
     * The box of the object around the index: its CropBox, else its MediaBox; null when it has neither.
     */
    private static Rect box(String content, int index) {
        final int end = content.indexOf("endobj", index);
        final Matcher matcher = PAGE_BOX.matcher(content)
                .region(Math.max(content.lastIndexOf("obj", index), 0), end < 0 ? content.length() : end);
        Rect box = null;
        while (matcher.find()) {
            if (box == null || matcher.group(1).equals("Crop")) {
                box = new Rect(edge(matcher, 2), edge(matcher, 3), edge(matcher, 4), edge(matcher, 5));
            }
        }
        return box;
    }

    private static int edge(Matcher matcher, int group) {
        return (int) Math.round(Double.parseDouble(matcher.group(group)));
    }
}
