/*
 * Tracks whether every content item in a list has reached at least a threshold ready state, and
 * tells a listener to show or hide content for a key when that shared status changes. Items are
 * sorted into ready and pending sets by comparing ReadyState ordinals. The handler registers
 * itself on each item's lifecycle delegate and re-sorts an item on every dispatch. Set updates run
 * on the main thread, and dispatches from other threads are reposted there. Disabling unregisters
 * the handler and empties both sets, and re-enabling sorts the items again and re-registers.
 */
package jp.co.sylalio.bepal.android.content;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.content.overlays.IOverlayView;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public class ContentReadyHandler implements Signal.Handler<IContent> {

	public static interface ContentReadyListener {
		public void onShowContent(Object key);
		public void onHideContent(Object key);
	}

	/**
	 * An item sits in at most one of the two sets, and the show state depends only on whether
	 * _pendingContent is empty.
	 */
	private final Set<IContent> _pendingContent = new HashSet<IContent>();
	private final Set<IContent> _readyContent = new HashSet<IContent>();
	private final IContentLifecycle.ReadyState _readyState;
	/**
	 * The ordinal is cached, and ">= ordinal" treats later-declared ReadyState constants as at
	 * least as ready.
	 */
	private final int _readyStateOrdinal;
	private final List<IContent> _contentList;
	private final Object _key;
	private final ContentReadyListener _listener;
	private final ThreadUtils _threadUtils;

	private boolean _enabled = true;
	private boolean _contentShown = false;

	/**
	 * updateContentShown runs at the end, so an empty list or a list that is already all ready
	 * calls onShowContent from inside this constructor. The listener must be usable before
	 * construction returns.
	 */
	public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {
		_threadUtils = threadUtils;
		_key = key;
		_listener = listener;
		_contentList = contentList;
		_readyState = readyState;
		_readyStateOrdinal = readyState.ordinal();
		for (IContent content : contentList) {
			if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
				_readyContent.add(content);
			} else {
				_pendingContent.add(content);
			}
			content.getLifecycleDelegate().addReadyToDisplayHandler(this);
		}
		updateContentShown();
	}

	/**
	 * Nothing happens when the flag does not change. Disabling neither resets _contentShown nor
	 * calls onHideContent, so on re-enable the listener hears only a change from the last status
	 * reported.
	 */
	public void setEnabled(boolean enabled) {
		if (_enabled != enabled) {
			_enabled = enabled;
			for (IContent content : _contentList) {
				if (_enabled) {
					if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
						_readyContent.add(content);
						_pendingContent.remove(content);
					} else {
						_pendingContent.add(content);
						_readyContent.remove(content);
					}
					content.getLifecycleDelegate().addReadyToDisplayHandler(this);
				} else {
					content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
					_pendingContent.clear();
					_readyContent.clear();
				}
			}
			if (_enabled) {
				updateContentShown();
			}
		}
	}

	@Override
	public void onDispatch(final IContent data) {
		// The reposted call checks _enabled again when it runs, so a dispatch queued before
		// disabling is dropped.
		if (!_threadUtils.isMainThread()) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ContentReadyHandler.this.onDispatch(data);
				}
			});
		} else {
			if (_enabled) {
				// The state is read again rather than assumed to have risen, so an item that falls
				// back below the threshold returns to pending and can trigger a hide.
				IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
				if (readyState.ordinal() >= _readyStateOrdinal) {
					_readyContent.add(data);
					_pendingContent.remove(data);
				} else {
					_pendingContent.add(data);
					_readyContent.remove(data);
				}
				DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(),  data.getClass().getSimpleName(), (data instanceof IOverlayView) ? ((IOverlayView)data).getData().id : null);
				updateContentShown();
			}
		}
	}

	/**
	 * The listener fires only on transitions. For example, with two items and one pending, nothing
	 * fires. When that item becomes ready, onShowContent fires once, and if either item drops
	 * back, onHideContent fires once.
	 */
	private void updateContentShown() {
		if(_pendingContent.isEmpty()) {
			if(!_contentShown) {
				_contentShown = true;
				_listener.onShowContent(_key);
			}
		} else if(_contentShown){
			_contentShown = false;
			_listener.onHideContent(_key);
		}
	}
}
