package jp.co.sylalio.bepal.android.folioview.controller;

/**
 * The set of {@link WindowLocation}s handed to one article, plus the location its focused tile
 * sits at (its centre). The folio controller starts from all nine locations, gives each article
 * the ones left on its side, and each article gives back those it has no tile for.
 */
public class WindowSize {
    private static final WindowLocation[] LOCATIONS = WindowLocation.values();

    private final boolean[] _enabled = new boolean[LOCATIONS.length];
    private WindowLocation _centerLocation = null;

    /**
     * Starts with every location disabled.
     */
    public WindowSize() {
    }

    /**
     * Enables all nine locations, centred on IN_VIEW.
     */
    public void setLocationsToInitialValues() {
        for (int i = 0; i < _enabled.length; i++) {
            _enabled[i] = true;
        }
        _centerLocation = WindowLocation.IN_VIEW;
    }

    public void setLocationsToDisabled() {
        for (int i = 0; i < _enabled.length; i++) {
            _enabled[i] = false;
        }
        _centerLocation = null;
    }

    public boolean get(WindowLocation location) {
        return _enabled[location.ordinal()];
    }

    public boolean containsEnabledWindowLocation() {
        for (boolean enabled : _enabled) {
            if (enabled) {
                return true;
            }
        }
        return false;
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return get(WindowLocation.NEAR_LEFT) || get(WindowLocation.FAR_LEFT);
    }

    public boolean containsEnabledRightSideWindowLocation() {
        return get(WindowLocation.NEAR_RIGHT) || get(WindowLocation.FAR_RIGHT);
    }

    /**
     * Takes over every flag of the other window; the centre is chosen again.
     */
    public void copyEnabledWindowLocations(WindowSize other) {
        for (WindowLocation location : LOCATIONS) {
            _enabled[location.ordinal()] = other.get(location);
        }
        _centerLocation = null;
    }

    /**
     * Takes over only the right-side locations of the other window; all others are disabled.
     */
    public void copyEnabledRightWindowLocations(WindowSize other) {
        for (WindowLocation location : LOCATIONS) {
            _enabled[location.ordinal()] = location.isRightSide() && other.get(location);
        }
        _centerLocation = null;
    }

    /**
     * Takes over only the left-side locations of the other window; all others are disabled.
     */
    public void copyEnabledLeftWindowLocations(WindowSize other) {
        for (WindowLocation location : LOCATIONS) {
            _enabled[location.ordinal()] = location.isLeftSide() && other.get(location);
        }
        _centerLocation = null;
    }

    /**
     * Disables here every location that is enabled in the other window.
     */
    public void disableFrom(WindowSize other) {
        for (WindowLocation location : LOCATIONS) {
            if (other.get(location)) {
                _enabled[location.ordinal()] = false;
            }
        }
    }

    public void setCenterLocation(WindowLocation location) {
        _centerLocation = location;
    }

    /**
     * The location of the focused tile. When none was set, it is the enabled location closest to
     * IN_VIEW (for a neighbouring article, its near location when still free). Null when nothing
     * is enabled.
     */
    public WindowLocation getCenterLocation() {
        if (_centerLocation == null) {
            for (WindowLocation location : LOCATIONS) {
                if (get(location) && (_centerLocation == null
                        || Math.abs(location.getDistanceFromInView()) < Math.abs(_centerLocation.getDistanceFromInView()))) {
                    _centerLocation = location;
                }
            }
        }
        return _centerLocation;
    }

    /**
     * Keeps the centre and the left/right locations whose tile (focus + distance from the centre)
     * lies in [minIndex, maxIndex]; every other location is given back. The range of kept tiles is
     * written to rangeOut[0] and rangeOut[1].
     */
    public void unconsumeAroundHorizontalSlice(int[] rangeOut, int focusIndex, int minIndex, int maxIndex) {
        unconsumeAroundSlice(rangeOut, focusIndex, minIndex, maxIndex, false);
    }

    /**
     * Same as {@link #unconsumeAroundHorizontalSlice} along the up/down locations.
     */
    public void unconsumeAroundVerticalSlice(int[] rangeOut, int focusIndex, int minIndex, int maxIndex) {
        unconsumeAroundSlice(rangeOut, focusIndex, minIndex, maxIndex, true);
    }

    /**
     * An article without content keeps its centre and, when centred in view, the column above and
     * below it; the left and right locations are given back to its neighbours.
     */
    public void consumeVerticalSlice() {
        WindowLocation center = getCenterLocation();
        for (WindowLocation location : LOCATIONS) {
            if (location != center && !(location.isVertical() && center == WindowLocation.IN_VIEW)) {
                _enabled[location.ordinal()] = false;
            }
        }
    }

    private void unconsumeAroundSlice(int[] rangeOut, int focusIndex, int minIndex, int maxIndex, boolean vertical) {
        WindowLocation center = getCenterLocation();
        int first = focusIndex;
        int last = focusIndex;
        for (WindowLocation location : LOCATIONS) {
            if (!get(location) || location == center) {
                continue;
            }
            boolean keep = false;
            if (center != null && location != WindowLocation.IN_VIEW && location.isVertical() == vertical) {
                int tileIndex = focusIndex + (location.getDistanceFromInView() - center.getDistanceFromInView());
                if (tileIndex >= minIndex && tileIndex <= maxIndex) {
                    keep = true;
                    first = Math.min(first, tileIndex);
                    last = Math.max(last, tileIndex);
                }
            }
            _enabled[location.ordinal()] = keep;
        }
        rangeOut[0] = first;
        rangeOut[1] = last;
    }
}
