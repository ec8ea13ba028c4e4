/*
 * Bindable overlay made of named states, each with its own portrait and landscape child overlays,
 * plus swipe, visibility and transition settings. States live in an insertion-ordered map, and
 * each State keeps a back-reference to the overlay that owns it.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay {
    public State defaultState;
    /**
     * The LinkedHashMap keeps states in the order they were added. defaultState stays null until
     * it is assigned.
     */
    public final Map<String, State> states;
    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
    public boolean hiddenUntilTriggered;
    public boolean circularViewEnabled;
    public int stateTransitionDuration;

    public MultiStateOverlay(String id) {
        super(id);

        hiddenUntilTriggered = false;
        circularViewEnabled = false;
        stateTransitionDuration = 500;
        states = new LinkedHashMap<>();
    }

    /**
     * toString returns the id, so a State prints as its id when logged or concatenated. All fields
     * are final, so the child lists are filled in place rather than replaced.
     */
    public static class State {
        public final List<Overlay> portraitChildren;
        public final List<Overlay> landscapeChildren;
        public final MultiStateOverlay parent;
        public final String id;

        public State(String id, MultiStateOverlay parent) {
            this.id = id;
            this.parent = parent;
            portraitChildren = new ArrayList<>();
            landscapeChildren = new ArrayList<>();
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * NONE is the default value of swipeBehavior.
     */
    public enum SwipeBehavior {
        NONE,
        VERTICAL,
        VERTICAL_REVERSE,
        HORIZONTAL,
        HORIZONTAL_REVERSE,
    }
}
