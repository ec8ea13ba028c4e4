/*
 * Base for single overlay actions, adding a target id to the inherited loop count.
 */
package jp.co.sylalio.bepal.android.foliomodel;

abstract public class OverlayAction extends BaseOverlayAction {
    public String target;
}
