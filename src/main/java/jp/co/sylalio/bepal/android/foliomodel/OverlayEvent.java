/*
 * Describes a container event: a swipe type, the handler that reacts to it, and a reverseDirection
 * flag that defaults to false. Both enums pair each value with a camel-case string and parse it
 * back with fromString. Null or unrecognized input throws IllegalArgumentException.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public class OverlayEvent {
    public Type type;
    public Handler handler;
    public boolean reverseDirection = false;

    public enum Type {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");

        private String _name;

        Type(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Matching is exact and case-sensitive, so "verticalSwipe" gives VERTICAL_SWIPE but
         * "verticalswipe" throws.
         */
        public static Type fromString(String name) {
            if (name != null) {
                for (Type value : values()) {
                    if (name.equals(value.toString())) {
                        return value;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container event type");
        }
    }

    public enum Handler {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");

        private String _name;

        Handler(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Same exact rule: "changeState" gives CHANGE_STATE, while "ChangeState" or null throws.
         */
        public static Handler fromString(String name) {
            if (name != null) {
                for (Handler value : values()) {
                    if (name.equals(value.toString())) {
                        return value;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container event handler");
        }
    }
}
