package jp.co.sylalio.bepal.android.model;

import java.io.Serializable;

/**
 * A reading position inside a folio (article indexes) or inside an article (tile indexes): the
 * pixel offset of the scroll view, the first and last index in view and the index that has the
 * focus. Stored with its owner as a serialized column, so a position survives a restart.
 */
public class ScrollPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The start of a folio or an article.
     */
    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    private final int _pixelOffset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;

    /**
     * How listeners should treat this position. It only travels with the change, so it is not
     * stored.
     */
    private transient ScrollPositionOptions _options = ScrollPositionOptions.NONE;

    public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
        _pixelOffset = pixelOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    /**
     * Never null: a position read back from storage has no options and reports NONE.
     */
    public ScrollPositionOptions getOptions() {
        return _options != null ? _options : ScrollPositionOptions.NONE;
    }

    public void setOptions(ScrollPositionOptions options) {
        _options = options;
    }

    /**
     * True when both positions show the same window of indexes (first and last index).
     */
    public boolean equalsIntervalIndexWindow(ScrollPosition other) {
        return other != null && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
    }

    @Override
    public boolean equals(Object other) {
        boolean equals = other instanceof ScrollPosition;
        if (equals) {
            ScrollPosition p = (ScrollPosition)other;
            equals = (p == this) || (_pixelOffset == p._pixelOffset && _firstIndex == p._firstIndex
                    && _lastIndex == p._lastIndex && _focusIndex == p._focusIndex);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return ((((_pixelOffset * 37) + _firstIndex) * 37) + _lastIndex) * 37 + _focusIndex;
    }

    @Override
    public String toString() {
        return "[ScrollPosition offset=" + _pixelOffset + " first=" + _firstIndex + " last=" + _lastIndex
                + " focus=" + _focusIndex + " " + getOptions() + "]";
    }

    public enum ScrollPositionOptions {
        NONE,
        FORCE_LIFECYCLE_UPDATE,
        FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
    }
}
