/*
 * Abstract base for every overlay: an id, a content description for automation, and bounds for
 * each orientation, which stay null until they are assigned.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.graphics.Rect;

public abstract class Overlay {
    public String id;
    public String contentDescriptionForAutomation;
    public Rect portraitBounds;
    public Rect landscapeBounds;

    protected Overlay(String id) {
        this.id = id;
    }
}
