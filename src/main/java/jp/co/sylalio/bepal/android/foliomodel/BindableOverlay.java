package jp.co.sylalio.bepal.android.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay that can hold bindings. The list is final and starts empty, so callers add bindings to
 * it rather than replacing it.
 */
abstract public class BindableOverlay extends Overlay {
    public final List<IOverlayBinding> bindings;

    public BindableOverlay(String id) {
        super(id);
        bindings = new ArrayList<>();
    }
}
