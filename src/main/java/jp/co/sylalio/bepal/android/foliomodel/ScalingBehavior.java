/*
 * Scaling modes with lowercase string forms; NONE is the default that ImageOverlay uses.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public enum ScalingBehavior {
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    private String _name;

    ScalingBehavior(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Matching is exact and case-sensitive through contentEquals, and any CharSequence is
     * accepted. "isomorphic" gives ISOMORPHIC, while "Isomorphic", null or unknown text throws
     * IllegalArgumentException.
     */
    public static ScalingBehavior fromString(CharSequence name) {
        if (name != null) {
            for (ScalingBehavior value : values()) {
                if (value.toString().contentEquals(name)) {
                    return value;
                }
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
