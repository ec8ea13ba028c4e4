/*
 * Action that groups child actions to run as a sequence or in parallel. Because a group is itself
 * a BaseOverlayAction, it can sit inside another group's list.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
    public Type type;
    /**
     * The constructor does not set this list, so it stays null until one is assigned.
     */
    public List<BaseOverlayAction> actions;

    public OverlayActionGroup(Type type) {
        this.type = type;
    }

    public enum Type {
        SEQUENCE("sequence"),
        PARALLEL("parallel");

        private String _name;

        Type(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Matching is exact and case-sensitive, so "parallel" gives PARALLEL. "Parallel" throws
         * IllegalArgumentException, as do null and unknown names.
         */
        public static Type fromString(String name) {
            if (name != null) {
                for (Type value : values()) {
                    if (name.equals(value.toString())) {
                        return value;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown group type");
        }
    }
}
