/*
 * Binding that ties an event type on a target to one action. Because the action is a
 * BaseOverlayAction, it may be a single OverlayAction or an OverlayActionGroup. The class is both
 * a binding and an action container.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {
    public Type type;
    public String target;
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type) {
        this.type = type;
    }

    public enum Type {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

        private String _name;

        Type(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Matching ignores case, so "Click" gives CLICK and "doubleClick" gives DOUBLECLICK. Null
         * or an unknown name throws IllegalArgumentException.
         */
        public static Type fromString(String name) {
            if (name != null) {
                for (Type value : values()) {
                    if (name.equalsIgnoreCase(value.toString())) {
                        return value;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown event type value");
        }
    }
}
