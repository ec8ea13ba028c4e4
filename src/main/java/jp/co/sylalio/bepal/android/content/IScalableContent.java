/*
 * Content that takes scale factors and a viewport rect; CrossfadeView forwards both calls to its
 * scalable children.
 */
package jp.co.sylalio.bepal.android.content;

import android.graphics.Rect;

public interface IScalableContent {
    void setScalingFactor(float scaleFitToScreen, float viewportScale, Rect finalViewportRect, boolean force);

    void setViewportWhenScaled(Rect finalViewportRect, boolean force);
}
