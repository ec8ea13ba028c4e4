/*
 * Binding that names a target, an attribute and value to compare, and the attribute plus the
 * values to set when the comparison matches or does not.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding {
    public String target;
    public String attributeToSet;
    public String attributeToMatch;
    public String valueToMatch;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
