package jp.co.sylalio.bepal.android.content;

import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;

/**
 * Instances of this class contain the data necessary to identify the priority of a load, given
 * all of the other load requests.  These instances implement {@link Comparable} to determine
 * the order in which the properties will be checked when deciding priority.  In order of
 * checking precedence:
 * 
 * <ol>
 * <li>{@link #_contentType}: Tile background content should always be prioritized last, to help
 * guarantee that Tile Foreground content has priority.</li>
 * <li>{@link #_lifecycleState}: Content with a lower {@link IContentLifecycle.LifecycleState} ordinal
 * takes precedence.</li>
 * <li>{@link #_subPriority}: A higher {@link #_subPriority} value takes precedence</li>
 * </ol>
 * 
 */
public class LoadPriority implements Comparable<LoadPriority> {
	
	/**
	 * Enum describing the kind of content associated with the request
	 *
	 */
	public enum ContentType {
		/**
		 * Declaration order is the tie-break order in compareTo. An earlier constant outranks a
		 * later one, so reordering these changes load priority.
		 */
		OVERLAY_VIEWPORT,
		
		TILE_VIEWPORT,
		
		OVERLAY,
		
		TILE_FOREGROUND,
		
		OVERLAY_BACKGROUND,
		
		TILE_BACKGROUND
	}
	
	private final ContentType _contentType;
	
	private final IContentLifecycle.LifecycleState _lifecycleState;
	
	private final int _subPriority;
	
	/**
	 * Constructor.
	 * 
	 * @param contentType The {@link ContentType} of the content that needs to be loaded
	 * @param lifecycleState The current {@link IContentLifecycle.LifecycleState} of the content needing load
	 * @param subPriority The content type-specific sub priority.  Higher numbers take precedence over lower.
	 */
	public LoadPriority(final ContentType contentType, final IContentLifecycle.LifecycleState lifecycleState, final int subPriority) {
		_contentType = contentType;
		_lifecycleState = lifecycleState;
		_subPriority = subPriority;
	}
	
	/**
	 * Compares this LoadPriority to the one given.  Content of a different content type are separated
	 * via their lifecycle state, and content with the same state are done with their sub-priority.
	 * 
	 */
	@Override
	public int compareTo(final LoadPriority another) {
		
		// if something's wrong here, they're starting at the bottom of the queue.
		int compareModifier = -1;
		
		// A null argument leaves the result at -1, so this instance ranks below it.
		if (another != null) {
			
			// background tiles are always least important
			if (_contentType == ContentType.TILE_BACKGROUND) {
				
				// TILE_BACKGROUND loses to every other type. Two TILE_BACKGROUND items fall
				// through and are compared by lifecycle state.
				if (another._contentType != ContentType.TILE_BACKGROUND) {
					return compareModifier;
				}				
			} 
			else if (another._contentType == ContentType.TILE_BACKGROUND) {
				// Any non-background type beats a TILE_BACKGROUND, whatever its lifecycle state or
				// sub-priority.
				return 1;
			}
			
			// If this state's ordinal is greater than the other's, the result stays -1: this ranks
			// lower.
			if (_lifecycleState.ordinal() <= another._lifecycleState.ordinal()) {
				
				if (another._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
					compareModifier = 1;
				}
				else {
					// Equal states are decided by sub-priority. For example, 5 against 3 gives 2,
					// so this ranks higher.
					final int subPriorityCompare = _subPriority - another._subPriority;
					
					if (subPriorityCompare > 0) {
						compareModifier = 1;
					}
					else if (subPriorityCompare >= 0) {

						// these enum values (ContentType) are in the right order, so using ordinal() makes this comparison simple and maintainable
						compareModifier = another._contentType.ordinal() - _contentType.ordinal();
					}
				}
			}
		}

		return compareModifier;
	}
	
	/**
	 * Returns the {@link ContentType} of this LoadPriority
	 * 
	 * @return The {@link ContentType} of this LoadPriority
	 */
	public ContentType getContentType() {
		return _contentType;
	}
	
	/**
	 * Returns the {@link IContentLifecycle.LifecycleState} of this LoadPriority
	 * 
	 * @return The {@link IContentLifecycle.LifecycleState} of this LoadPriority
	 */
	public IContentLifecycle.LifecycleState getLifecycleState() {
		return _lifecycleState;
	}
	
	/**
	 * Returns the subPriority of this LoadPriority
	 * 
	 * @return the subPriority of this LoadPriority
	 */
	public int getSubPriority() {
		return _subPriority;
	}
	
	@Override
	public String toString() {
		return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
	}
}
