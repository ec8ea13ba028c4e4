package jp.co.sylalio.bepal.android.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.IScalableContent;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnDoubleTapListener;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnGestureListener;
import jp.co.sylalio.bepal.android.folioview.gesture.OnGestureListener;
import jp.co.sylalio.bepal.android.utils.factories.ScrollerFactory;

/**
 * A two-dimensional scroller over a grid of equally sized chunks: the articles of a folio, the
 * tiles of an article or the image of a pan overlay. Children live in an inner content view that
 * places them from their unscaled RelativeLayout margins and sizes multiplied by the current
 * scale, so every child is laid out, not drawn, at the scale shown.
 * <p>
 * The scale is the base scale handed down through {@link #setScalingFactor} times the zoom the
 * user picks by pinching or double tapping. Offsets given to {@link #scrollToScaledPosition} and
 * reported to {@link ScrollListener}s are unscaled content units.
 * <p>
 * It consumes no touch event itself: the central FolioViewGestureListener finds it under the
 * pointer and drives it through its gesture listener and its scale listener.
 */
public class ScrollView2D extends FrameLayout implements IScalableContent, HasOnGestureListener,
		HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Told of every change of the scroll offset, in unscaled content units.
	 */
	public interface ScrollListener {
		void onScrollChanged(View view, int l, int t, int oldl, int oldt);
	}

	/**
	 * Gets the taps this view is offered before it acts on them itself. True means handled.
	 */
	public interface ScrollView2DGestureListener {
		boolean onSingleTapConfirmed(MotionEvent e);

		boolean onDoubleTap(MotionEvent e);
	}

	/**
	 * What a fling does at an edge of the content along one axis.
	 */
	public enum OverscrollType {
		/** It stops at the edge. */
		NONE,
		/** It runs a little past the edge and springs back. */
		BOUNCE
	}

	/**
	 * The axis along which a released scroll comes to rest on a chunk edge.
	 */
	public enum SnappingType {
		NONE,
		HORIZONTAL_ONLY,
		VERTICAL_ONLY
	}

	/**
	 * An edge of the viewport, for {@link #getChunkIndex(ViewportRegion)}.
	 */
	public enum ViewportRegion {
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	}

	private static final float DEFAULT_MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2f;
	/** A zoom this close to the default counts as the default, so snapping applies again. */
	private static final float ZOOM_EPSILON = 0.02f;
	/** Fraction of a chunk a position may be off and still count as on the chunk edge. */
	private static final float CHUNK_EPSILON = 0.01f;
	private static final int SNAP_DURATION = 300;
	/** A bouncing fling may run this fraction of the viewport past an edge. */
	private static final int OVERSCROLL_FRACTION = 10;

	@Inject ScrollerFactory _scrollerFactory;

	private final ContentView _contentView;
	private final OverScroller _scroller;
	private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
	private ScrollView2DGestureListener _gestureListener = null;

	private SnappingType _snappingType = SnappingType.NONE;
	private int _chunkWidth = 0;
	private float _xChunks = 1f;
	private int _chunkHeight = 0;
	private float _yChunks = 1f;

	/** The resting scale of the owner (the scale that fits the folio to the screen). */
	private float _anchorScale = 1f;
	/** The scale the content is shown at before the user's zoom. */
	private float _baseScale = 1f;
	private float _zoom = 1f;
	private float _minZoom = 1f;
	private float _maxZoom = DEFAULT_MAX_ZOOM;
	private float _defaultZoom = 1f;

	private boolean _scalingEnabled = true;
	private boolean _doubletapEnabled = true;
	private boolean _scrollingEnabled = true;
	private OverscrollType _horizontalOverscrollType = OverscrollType.BOUNCE;
	private OverscrollType _verticalOverscrollType = OverscrollType.BOUNCE;

	private boolean _scaling = false;
	private float _lastFocusX = 0f;
	private float _lastFocusY = 0f;
	private final int[] _location = new int[2];

	/**
	 * One step of a running fling or snap; it posts itself again until the scroller is done.
	 */
	private final Runnable _animationStep = new Runnable() {
		@Override
		public void run() {
			final boolean running = _scroller.computeScrollOffset();
			scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
			if (running && !_scroller.isFinished()) {
				postOnAnimation(this);
			} else {
				scrollToClamped(getScrollX(), getScrollY());
				onScrollSettled();
			}
		}
	};

	private final OnGestureListener.SimpleOnGestureListener _gestureHandler = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a running fling or snap where it is; the release settles it again.
			stopAnimation();
			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			// A fling started by this gesture is already running and settles by itself.
			if (_scroller.isFinished() && !_scaling) {
				settle();
			}
			return false;
		}

		@Override
		public void onCancel() {
			if (_scroller.isFinished() && !_scaling) {
				settle();
			}
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D position) {
			// Null keeps this view out of the scroll: it is locked or has nothing to scroll.
			if (!_scrollingEnabled || (getMaxScrollX() == 0 && getMaxScrollY() == 0)) {
				return null;
			}
			return new ScrollDescriptor();
		}

		@Override
		public Vector2D doScroll(Vector2D delta, Vector2D overflow, ScrollDescriptor descriptor) {
			// Takes what fits within the content and hands the rest back as overflow.
			final int x = getScrollX();
			final int y = getScrollY();
			scrollToClamped(x + delta.x, y + delta.y);
			final Vector2D consumed = new Vector2D(getScrollX() - x, getScrollY() - y);
			if (overflow != null) {
				overflow.set(delta.x - consumed.x, delta.y - consumed.y);
			}
			return consumed;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!_scrollingEnabled) {
				return false;
			}
			fling(velocityX, velocityY);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
				return true;
			}
			return zoomOnDoubleTap(e);
		}
	};

	public ScrollView2D(Context context, AttributeSet attrs) {
		super(context, attrs);

		MainApplication.getApplication().getApplicationGraph().inject(this);

		_scroller = _scrollerFactory.createOverScroller(context);
		// Scroll bars are drawn by draw(), which a ViewGroup skips unless it draws itself.
		setWillNotDraw(false);

		_contentView = new ContentView(context);
		addView(_contentView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The view that holds the children added to this scroll view.
	 */
	public ViewGroup getContentView() {
		return _contentView;
	}

	public void addScrollListener(ScrollListener listener) {
		if (listener != null && !_scrollListeners.contains(listener)) {
			_scrollListeners.add(listener);
		}
	}

	public void setGestureListener(ScrollView2DGestureListener listener) {
		_gestureListener = listener;
	}

	public void setHorizontalOverscrollType(OverscrollType type) {
		_horizontalOverscrollType = type;
	}

	public void setVerticalOverscrollType(OverscrollType type) {
		_verticalOverscrollType = type;
	}

	public void setScalingEnabled(boolean enabled) {
		_scalingEnabled = enabled;
	}

	public void setDoubletapEnabled(boolean enabled) {
		_doubletapEnabled = enabled;
	}

	public void setScrollingEnabled(boolean enabled) {
		_scrollingEnabled = enabled;
	}

	/**
	 * The content is xChunks chunks of chunkWidth across and yChunks chunks of chunkHeight down,
	 * in unscaled units. Snapping rests on chunk edges along the given axis.
	 */
	public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float xChunks, int chunkHeight, float yChunks) {
		_snappingType = snappingType;
		_chunkWidth = chunkWidth;
		_xChunks = xChunks;
		_chunkHeight = chunkHeight;
		_yChunks = yChunks;
		_contentView.requestLayout();
		requestLayout();
		scrollToClamped(getScrollX(), getScrollY());
	}

	/**
	 * Limits of the user's zoom, relative to the base scale, and the zoom it rests at. With
	 * applyDefault the zoom goes to the default at once.
	 */
	public void setScalingLimits(float minimumScale, float maximumScale, float defaultScale, boolean applyDefault) {
		_minZoom = minimumScale;
		_maxZoom = Math.max(minimumScale, maximumScale);
		_defaultZoom = clamp(defaultScale, _minZoom, _maxZoom);

		final float oldScale = getScale();
		_zoom = applyDefault ? _defaultZoom : clamp(_zoom, _minZoom, _maxZoom);
		applyScale(oldScale, 0, 0, true);
	}

	/**
	 * Takes the owner's scale: anchor is the resting scale, actual the scale the content is shown
	 * at before the user's zoom. Also reached as {@link IScalableContent} when this view is nested
	 * in scaled content.
	 */
	@Override
	public void setScalingFactor(float anchor, float actual, Rect viewport, boolean isFinal) {
		if (actual <= 0f) {
			return;
		}
		final float oldScale = getScale();
		_anchorScale = anchor;
		_baseScale = actual;
		applyScale(oldScale, 0, 0, isFinal);
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean isFinal) {
		// The children's viewport is this view's own visible rect.
		dispatchViewportToChildren(isFinal);
	}

	/**
	 * Brings the zoom back to its default, keeping the top-left content point, and rests on a
	 * chunk edge again.
	 */
	public void setScaleToDefault() {
		if (_zoom != _defaultZoom) {
			stopAnimation();
			final float oldScale = getScale();
			_zoom = _defaultZoom;
			applyScale(oldScale, 0, 0, true);
			scrollToClamped(snapTarget(getScrollX(), 0, true), snapTarget(getScrollY(), 0, false));
		}
	}

	/**
	 * Scrolls to the given unscaled offset, clamped to the content.
	 */
	public void scrollToScaledPosition(int x, int y) {
		stopAnimation();
		final float scale = getScale();
		scrollToClamped(Math.round(x * scale), Math.round(y * scale));
		onScrollSettled();
	}

	/**
	 * Ends a running fling or snap at once at the place it was heading for.
	 */
	public void finishAnimation() {
		if (!_scroller.isFinished()) {
			removeCallbacks(_animationStep);
			_scroller.abortAnimation();
			scrollToClamped(_scroller.getFinalX(), _scroller.getFinalY());
			onScrollSettled();
		}
	}

	/**
	 * The index of the chunk under the given edge of the viewport, within the content.
	 */
	public int getChunkIndex(ViewportRegion region) {
		final boolean horizontal = region == ViewportRegion.LEFT || region == ViewportRegion.RIGHT;
		final float chunk = (horizontal ? _chunkWidth : _chunkHeight) * getScale();
		if (chunk <= 0f) {
			return 0;
		}
		final int offset = horizontal ? getScrollX() : getScrollY();
		final int extent = horizontal ? getViewportWidth() : getViewportHeight();
		// One pixel inwards from each edge, so rounding never counts a chunk that is not shown.
		final int edge = (region == ViewportRegion.LEFT || region == ViewportRegion.TOP) ? offset + 1 : offset + extent - 1;
		final float chunks = horizontal ? _xChunks : _yChunks;
		final int lastIndex = Math.max(0, (int) Math.ceil(chunks - CHUNK_EPSILON) - 1);
		return clamp((int) Math.floor(edge / chunk), 0, lastIndex);
	}

	// ---------------------------------------------------------------------------------------
	// Children go to the content view.

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child == _contentView) {
			super.addView(child, index, params);
			return;
		}
		// A scalable child is given the current scale before it joins, as later changes reach it
		// only through dispatchScaleToChildren.
		if (child instanceof IScalableContent) {
			((IScalableContent) child).setScalingFactor(getChildAnchorScale(), getScale(), getViewport(), true);
		}
		_contentView.addView(child, index, params);
	}

	@Override
	public void removeView(View view) {
		_contentView.removeView(view);
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureHandler;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureHandler;
	}

	// ---------------------------------------------------------------------------------------
	// Pinch scaling, offered by the central gesture listener.

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (!_scalingEnabled || _maxZoom <= _minZoom || !isShown()) {
			return false;
		}
		stopAnimation();
		_scaling = true;
		getLocationOnScreen(_location);
		_lastFocusX = detector.getFocusX() - _location[0];
		_lastFocusY = detector.getFocusY() - _location[1];
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		getLocationOnScreen(_location);
		final float focusX = detector.getFocusX() - _location[0];
		final float focusY = detector.getFocusY() - _location[1];
		final float oldScale = getScale();
		_zoom = clamp(_zoom * detector.getScaleFactor(), _minZoom, _maxZoom);
		// The content point under the focus stays under it, and follows the focus as it moves.
		applyScale(oldScale, focusX, focusY, false);
		scrollToClamped(getScrollX() + Math.round(_lastFocusX - focusX), getScrollY() + Math.round(_lastFocusY - focusY));
		_lastFocusX = focusX;
		_lastFocusY = focusY;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		_scaling = false;
		final float oldScale = getScale();
		if (Math.abs(_zoom - _defaultZoom) < ZOOM_EPSILON) {
			_zoom = _defaultZoom;
		}
		applyScale(oldScale, _lastFocusX, _lastFocusY, true);
		settle();
	}

	// ---------------------------------------------------------------------------------------
	// Layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		_contentView.measure(
				MeasureSpec.makeMeasureSpec(Math.max(getScaledContentWidth(), width), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.max(getScaledContentHeight(), height), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		_contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		scrollToClamped(getScrollX(), getScrollY());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		notifyScrollListeners(l, t, oldl, oldt);
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return getScaledContentWidth();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return getScaledContentHeight();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(_animationStep);
		super.onDetachedFromWindow();
	}

	// ---------------------------------------------------------------------------------------
	// Internals

	private float getScale() {
		return _baseScale * _zoom;
	}

	/**
	 * The scale the children rest at: the owner's anchor at this view's default zoom.
	 */
	private float getChildAnchorScale() {
		return _anchorScale * _defaultZoom;
	}

	private int getScaledContentWidth() {
		return Math.round(_chunkWidth * _xChunks * getScale());
	}

	private int getScaledContentHeight() {
		return Math.round(_chunkHeight * _yChunks * getScale());
	}

	/**
	 * Before the first layout the viewport is taken to be one chunk at the base scale, which is
	 * the size every owner gives this view.
	 */
	private int getViewportWidth() {
		final int width = getWidth();
		return width > 0 ? width : Math.round(_chunkWidth * _baseScale);
	}

	private int getViewportHeight() {
		final int height = getHeight();
		return height > 0 ? height : Math.round(_chunkHeight * _baseScale);
	}

	private int getMaxScrollX() {
		return Math.max(0, getScaledContentWidth() - getViewportWidth());
	}

	private int getMaxScrollY() {
		return Math.max(0, getScaledContentHeight() - getViewportHeight());
	}

	/**
	 * The visible part of the content, in scaled content coordinates.
	 */
	private Rect getViewport() {
		final int x = getScrollX();
		final int y = getScrollY();
		return new Rect(x, y, x + getViewportWidth(), y + getViewportHeight());
	}

	private void scrollToClamped(int x, int y) {
		scrollTo(clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY()));
	}

	private void notifyScrollListeners(int l, int t, int oldl, int oldt) {
		final float scale = getScale();
		for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
			listener.onScrollChanged(this, Math.round(l / scale), Math.round(t / scale), Math.round(oldl / scale), Math.round(oldt / scale));
		}
	}

	/**
	 * Applies a changed scale: the content point at the focus (view coordinates) stays in place,
	 * the content is laid out again and the children are told.
	 */
	private void applyScale(float oldScale, float focusX, float focusY, boolean isFinal) {
		final float scale = getScale();
		_contentView.setScale(scale);
		if (scale != oldScale && oldScale > 0f) {
			final int oldX = getScrollX();
			final int oldY = getScrollY();
			requestLayout();
			scrollToClamped(Math.round((oldX + focusX) * scale / oldScale - focusX), Math.round((oldY + focusY) * scale / oldScale - focusY));
		}
		dispatchScaleToChildren(isFinal);
	}

	private void dispatchScaleToChildren(boolean isFinal) {
		final float anchor = getChildAnchorScale();
		final float scale = getScale();
		for (int i = 0; i < _contentView.getChildCount(); i++) {
			final View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent) {
				((IScalableContent) child).setScalingFactor(anchor, scale, getViewport(), isFinal);
			}
		}
	}

	private void dispatchViewportToChildren(boolean isFinal) {
		for (int i = 0; i < _contentView.getChildCount(); i++) {
			final View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent) {
				((IScalableContent) child).setViewportWhenScaled(getViewport(), isFinal);
			}
		}
	}

	/**
	 * The scroll has come to rest: children render for the final viewport.
	 */
	private void onScrollSettled() {
		dispatchViewportToChildren(true);
	}

	private void stopAnimation() {
		removeCallbacks(_animationStep);
		if (!_scroller.isFinished()) {
			_scroller.forceFinished(true);
		}
	}

	private void startAnimation() {
		removeCallbacks(_animationStep);
		postOnAnimation(_animationStep);
	}

	private boolean isSnapping(boolean horizontal) {
		final SnappingType axis = horizontal ? SnappingType.HORIZONTAL_ONLY : SnappingType.VERTICAL_ONLY;
		// A zoomed-in page pans freely; snapping resumes at the default zoom.
		return _snappingType == axis && Math.abs(_zoom - _defaultZoom) < ZOOM_EPSILON;
	}

	/**
	 * The offset to rest at along one axis. A snapping axis goes to the chunk edge in the fling's
	 * direction, or to the nearest one without a fling; any other axis stays where it is, within
	 * the content.
	 */
	private int snapTarget(int offset, float velocity, boolean horizontal) {
		final int max = horizontal ? getMaxScrollX() : getMaxScrollY();
		final float chunk = (horizontal ? _chunkWidth : _chunkHeight) * getScale();
		if (!isSnapping(horizontal) || chunk <= 0f) {
			return clamp(offset, 0, max);
		}
		final float position = offset / chunk;
		final int index;
		if (velocity < 0f) {
			// The finger moves towards the start, so the content moves on to the next chunk.
			index = (int) Math.ceil(position - CHUNK_EPSILON);
		} else if (velocity > 0f) {
			index = (int) Math.floor(position + CHUNK_EPSILON);
		} else {
			index = Math.round(position);
		}
		return clamp(Math.round(index * chunk), 0, max);
	}

	private void fling(float velocityX, float velocityY) {
		stopAnimation();
		final int x = getScrollX();
		final int y = getScrollY();
		if (isSnapping(true) || isSnapping(false)) {
			animateTo(snapTarget(x, velocityX, true), snapTarget(y, velocityY, false));
		} else {
			final int overX = _horizontalOverscrollType == OverscrollType.BOUNCE ? getViewportWidth() / OVERSCROLL_FRACTION : 0;
			final int overY = _verticalOverscrollType == OverscrollType.BOUNCE ? getViewportHeight() / OVERSCROLL_FRACTION : 0;
			_scroller.fling(x, y, Math.round(-velocityX), Math.round(-velocityY), 0, getMaxScrollX(), 0, getMaxScrollY(), overX, overY);
			startAnimation();
		}
	}

	/**
	 * Brings a released scroll to rest: onto a chunk edge when snapping, else within the content.
	 */
	private void settle() {
		stopAnimation();
		animateTo(snapTarget(getScrollX(), 0f, true), snapTarget(getScrollY(), 0f, false));
	}

	private void animateTo(int x, int y) {
		final int dx = x - getScrollX();
		final int dy = y - getScrollY();
		if (dx == 0 && dy == 0) {
			onScrollSettled();
		} else {
			_scroller.startScroll(getScrollX(), getScrollY(), dx, dy, SNAP_DURATION);
			startAnimation();
		}
	}

	private boolean zoomOnDoubleTap(MotionEvent e) {
		if (!_doubletapEnabled || !_scalingEnabled || _maxZoom <= _minZoom) {
			return false;
		}
		stopAnimation();
		getLocationOnScreen(_location);
		final float oldScale = getScale();
		// Zoomed in, it goes back to the default; at the default, it zooms in around the tap.
		if (_zoom > _defaultZoom + ZOOM_EPSILON) {
			_zoom = _defaultZoom;
		} else {
			_zoom = clamp(_defaultZoom * DOUBLE_TAP_ZOOM, _minZoom, _maxZoom);
		}
		applyScale(oldScale, e.getRawX() - _location[0], e.getRawY() - _location[1], true);
		settle();
		return true;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Places each child at its unscaled RelativeLayout margins and size times the scale. Each
	 * edge is scaled on its own, so children that touch unscaled still touch after rounding.
	 */
	private static final class ContentView extends RelativeLayout {
		private float _scale = 1f;
		private final Rect _childBounds = new Rect();

		ContentView(Context context) {
			super(context);
		}

		void setScale(float scale) {
			if (scale != _scale) {
				_scale = scale;
				requestLayout();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() != View.GONE) {
					getScaledBounds(child, getMeasuredWidth(), getMeasuredHeight(), _childBounds);
					child.measure(
							MeasureSpec.makeMeasureSpec(_childBounds.width(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(_childBounds.height(), MeasureSpec.EXACTLY));
				}
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() != View.GONE) {
					getScaledBounds(child, getWidth(), getHeight(), _childBounds);
					child.layout(_childBounds.left, _childBounds.top, _childBounds.right, _childBounds.bottom);
				}
			}
		}

		/**
		 * A child without a fixed size fills the rest of the content.
		 */
		private void getScaledBounds(View child, int width, int height, Rect out) {
			final ViewGroup.LayoutParams params = child.getLayoutParams();
			int left = 0;
			int top = 0;
			if (params instanceof MarginLayoutParams) {
				left = ((MarginLayoutParams) params).leftMargin;
				top = ((MarginLayoutParams) params).topMargin;
			}
			final int scaledLeft = Math.round(_scale * left);
			final int scaledTop = Math.round(_scale * top);
			final int scaledRight = params.width >= 0 ? Math.round(_scale * (left + params.width)) : width;
			final int scaledBottom = params.height >= 0 ? Math.round(_scale * (top + params.height)) : height;
			out.set(scaledLeft, scaledTop, Math.max(scaledLeft, scaledRight), Math.max(scaledTop, scaledBottom));
		}
	}
}
