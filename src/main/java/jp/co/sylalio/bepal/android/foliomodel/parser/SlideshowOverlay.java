/*
 * Holds the parsed settings of a slideshow overlay: transition and playback flags and timings,
 * per-orientation button layouts, and per-orientation assets keyed by string. The nested Layout
 * and Button classes are plain mutable records whose fields start null or false.
 */
package jp.co.sylalio.bepal.android.foliomodel.parser;

import android.graphics.Rect;

import java.util.LinkedHashMap;
import java.util.List;

import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;

class SlideshowOverlay extends Overlay {
	static final class Layout {
		public List<Button> buttons;
		public Rect displayBounds;
	}
	
	static final class Button {
		public String targetId;
		public boolean stopEnabled;
		public String defaultId;
		public String selectedId;
		public Rect bounds;
	}
	
	public boolean crossFadeImages = true;
	public float crossFadeImageDelay = 0.5F;
	public boolean defaultSelected = true;
	public boolean autoStart = false;
	public float autoStartDelay = 0.0F;
	public int loopCount = -1;
	public boolean reverseImageOrder = false;
	public boolean tapEnabled = true;
	public boolean swipeEnabled = true;
	public boolean swipeStop = false;
	public float autoTransitionDuration = 2.0F;
	public boolean autoPlayStopAtLast = false;
	public Layout portraitLayout;
	public Layout landscapeLayout;
	/**
	 * LinkedHashMap keeps assets in the order their keys were first put, so iteration follows that
	 * order; putting an existing key again keeps its position.
	 */
	public LinkedHashMap<String, Asset> portraitAssets;
	public LinkedHashMap<String, Asset> landscapeAssets;
	
	public SlideshowOverlay(String resourceId) {
		super(resourceId);
	}
}
