package jp.co.sylalio.bepal.android.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;

/**
 * A width and a height in pixels (bitmaps, assets, overlays, previews).
 */
public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The empty size, 0x0.
     */
    public static final Dimension NULL = new Dimension(0, 0);

    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * True for the empty size 0x0.
     */
    public boolean isNull() {
        return width == 0 && height == 0;
    }

    /**
     * True when both edges are positive, so a bitmap of this size can be created.
     */
    public boolean isValid() {
        return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object other) {
        boolean equals = other instanceof Dimension;
        if (equals) {
            Dimension d = (Dimension)other;
            equals = (d == this) || (width == d.width && height == d.height);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return (width * 37) + height;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("%dx%d", width, height);
    }
}
