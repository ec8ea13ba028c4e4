/*
 * Action naming a property and the string value to give it on the target.
 */
package jp.co.sylalio.bepal.android.foliomodel;

final public class SetPropertyOverlayAction extends OverlayAction {
    public String propertyName;
    public String propertyValue;
}
