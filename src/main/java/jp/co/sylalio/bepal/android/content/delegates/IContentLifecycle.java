/*
 * Contract for content that reacts to its distance from the visible window, to focus, to readiness
 * to display, and to blockers that hide it.
 */
package jp.co.sylalio.bepal.android.content.delegates;

import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.signal.Signal;

public interface IContentLifecycle {

    /**
     * Implementations compare ordinals, so a later constant means closer to view; adding or
     * reordering constants changes those comparisons.
     */
    public enum LifecycleState {
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW
    }

    public enum ReadyState {
        NONE,
        PARTIAL,
        FULL
    }

    void onOutside();

    void onFar(int subPriority, WindowLocation location);

    void onNear(int subPriority, WindowLocation location);

    void onInView();

    void onExitFar();

    void onFocus();

    void onUnfocus();

    LifecycleState getLifecycleState();

    boolean isFocused();

    void setReadyState(ReadyState readyState);

    ReadyState getReadyState();

    /**
     * The handler will be added to the signal if not already added.
     */
    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * The handler will be removed from the signal if already added.
     */
    void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * In ContentLifecycleDelegate, these return true only when the call changes the view's
     * visibility.
     */
    boolean addVisibilityBlocker(Object blocker);

    boolean removeVisibilityBlocker(Object blocker);

    Signal<Integer> getChangingVisibilitySignal();

}
