/*
 * Action holding a length of time in milliseconds, zero by default.
 */
package jp.co.sylalio.bepal.android.foliomodel;

final public class SleepOverlayAction extends OverlayAction {
    public int timeInMs;

    public SleepOverlayAction() {
        timeInMs = 0;
    }
}
