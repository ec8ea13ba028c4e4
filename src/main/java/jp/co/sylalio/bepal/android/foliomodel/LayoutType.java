/*
 * Layout direction values, each paired with a lowercase string form.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public enum LayoutType {
    VERTICAL("vertical"),
    HORIZONTAL("horizontal");

    private String _name;

    LayoutType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Comparison ignores case, unlike in HorizontalJustification, so "Vertical" and "VERTICAL"
     * both give VERTICAL. Null or any other text throws IllegalArgumentException.
     */
    public static LayoutType fromString(String name) {
        if (name != null) {
            for (LayoutType value : values()) {
                if (name.equalsIgnoreCase(value.toString())) {
                    return value;
                }
            }
        }

        throw new IllegalArgumentException("Unknown layout");
    }
}
