/*
 * Horizontal alignment values, each paired with a lowercase string that toString returns and
 * fromString parses.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public enum HorizontalJustification {
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private String _name;

    HorizontalJustification(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Matching is exact and case-sensitive through contentEquals, so "center" gives CENTER.
     * "Center", null or any unknown text throws IllegalArgumentException.
     */
    public static HorizontalJustification fromString(CharSequence name) {
        if (name != null) {
            for (HorizontalJustification value : values()) {
                if (value.toString().contentEquals(name)) {
                    return value;
                }
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
