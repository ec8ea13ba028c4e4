package jp.co.sylalio.bepal.android.foliomodel;

/**
 * Defines the various vertical justifications of the Folio content within the viewer
 */
public enum VerticalJustification {
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");
    
    private String _name = null;
    
    /**
     * Constructor
     * @param name The name of the justification.
     */
    private VerticalJustification(String name) {
        _name = name;
    }
    
    @Override
    public String toString() {
        // This returns the lowercase name used in folio data, not the constant name, and
        // fromString compares against it.
        return _name;
    }

    /**
     * Returns one of the vertical justification enums specified by the given 
     * CharSequence 
     * @param justification The vertical justification name
     * @return A VerticalJustification enum
     * @throws IllegalArgumentException If justification does not specify one of the 
     * enum constants
     */
    public static VerticalJustification fromString(CharSequence justification) {
        if (justification != null) {
            for (VerticalJustification v : values()) {
                // The match is exact and case-sensitive, so "Top" is rejected. contentEquals
                // compares any CharSequence by content.
                if (v.toString().contentEquals(justification)) {
                    return v;
                }
            }
        }
        
        // A null argument also ends here, so callers never get null back.
        throw new IllegalArgumentException("Unknown justification value");
    }
}
