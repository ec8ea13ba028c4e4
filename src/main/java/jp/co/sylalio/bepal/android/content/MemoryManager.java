package jp.co.sylalio.bepal.android.content;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * This manager estimates the memory reserved by content and decides whether it fits.
 * 
 * Calculation for this is done in phases:
 * 1. Starting of memory pass
 * 2. Adding memory estimates of content for each WindowLocation
 * 3. Ending of memory pass
 * 
 */
@Singleton
public class MemoryManager {
	
	// Tuning value for sizing the memory store
	private static final float MAX_RESERVED_SIZE_PERCENT = 0.40f;
		
	// Wait time for OutOfMemory errors to clear before retrying
	private static final long OUT_OF_MEMORY_RETRY_DELAY = 3000l;
	
	@Inject
	DeviceUtils _deviceUtils;
	
	@Inject
	ThreadUtils _threadUtils;
	
	// Dispatched when the reserved memory estimate should be invalidated
	private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
	
	// Max memory for the device
	private final int _maxDeviceMemory;
	
	// The max size of the memory store, as a fraction of the device's max memory
	private final int _maxReservedMemory;
	
	private boolean _memoryUpdateActive = false;
	
	private boolean _loadWindowsDecreased = false;
	
	// Estimate of memory reserved in the current memory pass
	private int _reservedMemory = 0;
	
	// Do not bother with making improvements to IN_VIEW if it does not fit
	private boolean _inViewContentCanFit = true;
	
	// Track the content that has received OutOfMemory. If they already received, do not
	// decrease loading again.
	private final Set<Object> _outOfMemoryContent = new HashSet<Object>();
	
	private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
		
		@Override
		public void run() {
			_invalidateReservedMemorySignal.dispatch(null);
		}
	};
	
	@Inject
	public MemoryManager(final SignalFactory signalFactory) {
		// There is no null check here, unlike MediaPlaybackManager. The application must exist
		// before construction, because _deviceUtils is read below.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_invalidateReservedMemorySignal = signalFactory.createSignal();
		// getMaxMemory() is converted to bytes, e.g. 256 → 268,435,456. The product fits in an int
		// only while the value is below 2048.
		_maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
		// With 256 MB of device memory, the limit is 0.40 × 268,435,456 = 107,374,182 bytes.
		_maxReservedMemory = (int) (_maxDeviceMemory * MAX_RESERVED_SIZE_PERCENT);
	}
	
	public Signal<Void> getInvalidateReservedMemorySignal() {
		return _invalidateReservedMemorySignal;
	}
	
	/**
	 * Call this when the start of a memory calculation pass is beginning
	 * 
	 * @throws IllegalStateException if the previous pass has not completed
	 */
	public synchronized void startMemoryPass() {
		// Passes cannot nest. Each start must be matched by endMemoryPass.
		if (_memoryUpdateActive) {
			throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
		}
		
		DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
	}
	
	/**
	 * Adds the memory estimate of the content to the reserved memory
	 * 
	 * @param tile The content to add
	 * @return true if the reserved memory still fits within the maximum
	 */
	public boolean addContent(final IContent tile, final WindowLocation windowLocation, final IContentLifecycle.LifecycleState lifecycleState) {
		
		boolean hasMemoryBeenAdded = false;
		
		// After IN_VIEW content has overflowed, only IN_VIEW content may be added for the rest of
		// the pass.
		if (!_inViewContentCanFit && lifecycleState != IContentLifecycle.LifecycleState.IN_VIEW) {
			throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
		}
		
		final int memoryEstimate = tile.getMemoryEstimate(lifecycleState);
		// The estimate is counted even when it does not fit. Later calls in the same pass
		// therefore also return false unless content is removed.
		_reservedMemory += memoryEstimate;
        
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, tile.getClass().getSimpleName(), memoryEstimate);

        // Reaching exactly the maximum still counts as fitting.
        if (_reservedMemory > _maxReservedMemory) {
            if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
                _inViewContentCanFit = false;
            }
        } else {
            hasMemoryBeenAdded = true;
        }
        
        return hasMemoryBeenAdded;
	}
	
	/**
	 * Callers must pass the same lifecycle state used when adding, so that the same estimate is
	 * subtracted.
	 */
	public void removeContent(final IContent tile, final WindowLocation windowLocation, final IContentLifecycle.LifecycleState lifecycleState) {
		final int memoryEstimate = tile.getMemoryEstimate(lifecycleState);
		_reservedMemory -= memoryEstimate;
		
		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, tile.getClass().getSimpleName(), memoryEstimate);
	}
	
	/**
	 * Call this when the calculation pass is finished
	 * 
	 * @throws IllegalStateException if no pass was started
	 */
	public synchronized void endMemoryPass() {
		if (!_memoryUpdateActive) {
			throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
		}
		
		DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d",
				 _reservedMemory, _maxReservedMemory);
		_memoryUpdateActive = false;
	}
	
	public synchronized boolean isMemoryPassActive() {
		return _memoryUpdateActive;
	}
	
	/**
	 * When out of memory occurs for the first time, reduce all the windows except IN_VIEW.
	 * After that, retry for IN_VIEW content only.
	 */
	public synchronized void onOutOfMemory(final Object outOfMemoryContent, final IContentLifecycle.LifecycleState lifecycleState) {
		// If we already received an OutOfMemory for this item, ignore.
		if (_outOfMemoryContent.contains(outOfMemoryContent)) {
			 DpsLog.d(DpsLogCategory.MEMORY,
                     "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.",
                     lifecycleState, outOfMemoryContent);
		} else {
			_outOfMemoryContent.add(outOfMemoryContent);
	        // The first new out-of-memory report since the last invalidation shrinks every window
	        // except IN_VIEW to OUTSIDE.
	        if (!_loadWindowsDecreased) {
	        	_loadWindowsDecreased = true;
	        	
	        	// Hard reset all window sizes to be only IN_VIEW
	            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, outOfMemoryContent);
	            for (final WindowLocation windowLocation: WindowLocation.values()) {
	            	if (windowLocation != WindowLocation.IN_VIEW) {
	            		windowLocation.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
	            	}
	            }
	            
	            // This dispatches the invalidate signal on the UI thread with no delay, so the
	            // estimate is recalculated with the smaller windows.
	            _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);
	            
	        } else if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
	            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, outOfMemoryContent.getClass().getSimpleName(), OUT_OF_MEMORY_RETRY_DELAY);
	            _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, OUT_OF_MEMORY_RETRY_DELAY, true);
	        } else {
                DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, outOfMemoryContent);
	        }
		}
	}
	
	/**
	 * This will hard reset the window lifecycle states
	 */
	public synchronized void onLifecycleWindowsInvalidated() {
		for (final WindowLocation windowLocation: WindowLocation.values()) {
			// Both the window states and the out-of-memory bookkeeping are cleared, so the next
			// out-of-memory report shrinks the windows again.
			windowLocation.reset();
		}
		_loadWindowsDecreased = false;
		_outOfMemoryContent.clear();
		
		_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);
	}
}
