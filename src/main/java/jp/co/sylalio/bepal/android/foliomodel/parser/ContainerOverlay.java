/*
 * Holds the parsed settings of a container overlay: layout policy, display flags, a transition
 * duration, separate portrait and landscape child lists, named states, events and a default state
 * name. The collection fields are final and created empty, so they are filled in place rather than
 * replaced.
 */
package jp.co.sylalio.bepal.android.foliomodel.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import jp.co.sylalio.bepal.android.foliomodel.BindableOverlay;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.OverlayEvent;

class ContainerOverlay extends BindableOverlay {

	enum LayoutPolicy {
		NONE("none"),
		SNAP("snap");
		
		private String _name = null;
		
		private LayoutPolicy(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Compares each constant's name exactly and case-sensitively, so "snap" yields SNAP while
		 * "Snap" or null throws IllegalArgumentException.
		 */
		public static LayoutPolicy fromString(CharSequence layoutPolicy) {
			if (layoutPolicy != null) {
				for (LayoutPolicy l : values()) {
					if (l.toString().contentEquals(layoutPolicy)) {
						return l;
					}
				}
			}
			
			throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	}
	
	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
	public boolean showScrollIndicators = true;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
	/**
	 * Iteration follows the insertion order of state names.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
	public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
	public String defaultState;

	public ContainerOverlay(String resourceId) {
		super(resourceId);
	}

}
