package jp.co.sylalio.bepal.android.folioview.controller;

import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;

/**
 * The nine places of the content window around the item in view: the item itself, its near
 * neighbours one step away in each direction and the far ones two steps away. Each place carries
 * the lifecycle state its content is given; the memory manager may lower it for a while (after
 * an out-of-memory error) until {@link #reset()}.
 *
 * The declaration order is the order in which memory is handed out, so IN_VIEW comes first, then
 * the near places, then the far ones, forward (right/down) before backward (left/up).
 */
public enum WindowLocation {
    IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 2),
    NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 1),
    NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1),
    NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 0),
    NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 0),
    FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 1),
    FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1),
    FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 0),
    FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 0);

    private final IContentLifecycle.LifecycleState _initialLifecycleState;
    private final int _distanceFromInView;
    private final int _subPriority;
    private volatile IContentLifecycle.LifecycleState _lifecycleState;

    WindowLocation(IContentLifecycle.LifecycleState lifecycleState, int distanceFromInView, int subPriority) {
        _initialLifecycleState = lifecycleState;
        _lifecycleState = lifecycleState;
        _distanceFromInView = distanceFromInView;
        _subPriority = subPriority;
    }

    /**
     * The lifecycle state content at this place is given.
     */
    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    public void setLifecycleState(IContentLifecycle.LifecycleState lifecycleState) {
        _lifecycleState = lifecycleState;
    }

    /**
     * Restores the lifecycle state this place starts with.
     */
    public void reset() {
        _lifecycleState = _initialLifecycleState;
    }

    /**
     * Signed number of steps from IN_VIEW along this place's axis: negative to the left/up,
     * positive to the right/down. Example: FAR_UP is -2, NEAR_RIGHT is 1.
     */
    public int getDistanceFromInView() {
        return _distanceFromInView;
    }

    /**
     * Load order among places with the same lifecycle state; higher loads first, so content ahead
     * in reading direction comes before content behind.
     */
    public int getSubPriorityWithinWindow() {
        return _subPriority;
    }

    boolean isLeftSide() {
        return this == NEAR_LEFT || this == FAR_LEFT;
    }

    boolean isRightSide() {
        return this == NEAR_RIGHT || this == FAR_RIGHT;
    }

    boolean isVertical() {
        return this == NEAR_UP || this == FAR_UP || this == NEAR_DOWN || this == FAR_DOWN;
    }
}
