/*
 * Contract for displayable content: its view, its lifecycle delegate, a memory estimate per
 * lifecycle state and a layer-type setter returning a boolean.
 */
package jp.co.sylalio.bepal.android.content;

import android.view.View;

import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;

public interface IContent {
    IContentLifecycle getLifecycleDelegate();

    int getMemoryEstimate(IContentLifecycle.LifecycleState estimateState);

    boolean setLayerType(final int layerType);

    View getView();
}
