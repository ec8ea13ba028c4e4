/*
 * Orientation support values whose strings differ from their names: NONE is "never" and BOTH is
 * "always".
 */
package jp.co.sylalio.bepal.android.foliomodel;

public enum SupportedOrientations {
    NONE("never"),
    BOTH("always"),
    LANDSCAPE_ONLY("landscape"),
    PORTRAIT_ONLY("portrait");

    private String _name;

    SupportedOrientations(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Matching ignores case, so "Always" gives BOTH and "LANDSCAPE" gives LANDSCAPE_ONLY. Null or
     * unknown text throws IllegalArgumentException.
     */
    public static SupportedOrientations fromString(String name) {
        if (name != null) {
            for (SupportedOrientations value : values()) {
                if (name.equalsIgnoreCase(value.toString())) {
                    return value;
                }
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }

    /**
     * Intersects two kinds of support. Null or NONE on either side gives NONE, BOTH defers to the
     * other side, and equal values return themselves. Differing single orientations, such as
     * PORTRAIT_ONLY with LANDSCAPE_ONLY, give NONE. For example, BOTH with LANDSCAPE_ONLY returns
     * LANDSCAPE_ONLY.
     */
    public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations orientation1,
            SupportedOrientations orientation2) {
        if ((orientation1 == null) || (orientation1 == NONE) || (orientation2 == null)
            || (orientation2 == NONE)) {
            return NONE;
        }

        if (orientation1 == BOTH) {
            return orientation2;
        }

        if ((orientation2 == BOTH) || (orientation1 == orientation2)) {
            return orientation1;
        }

        return NONE;
    }
}
