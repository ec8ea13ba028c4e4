/*
 * Hosts one page of viewer content in a WebView and decides, touch by touch, whether a gesture
 * scrolls the page or goes to the shared viewer gesture detector. The constructor injects the
 * dependencies and wires the JavaScript bridge and clients. loadContent and unloadContent load and
 * blank the page, add and remove the activity pause and resume handlers, and set the lifecycle
 * delegate's ready state. onTouchEvent filters each event, resets per-gesture state on ACTION_DOWN
 * and passes the event to routeEvent. On Android 4.0.3 it also caches events until setDownReturned
 * is called, then sends them to the central detector once the page stays silent.
 */
package jp.co.sylalio.bepal.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.content.IScalableContent;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector;
import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureListener;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnDoubleTapListener;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnGestureListener;
import jp.co.sylalio.bepal.android.folioview.gesture.OnGestureListener;
import jp.co.sylalio.bepal.android.folioview.gesture.VisibilityOverrider;
import jp.co.sylalio.bepal.android.jsapi.JsApiMediator;
import jp.co.sylalio.bepal.android.jsapi.ReadingApiMediator;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.UriUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.web.DpsWebChromeClient;
import jp.co.sylalio.bepal.android.web.WebViewUtils;

/**
 * _lifecycleDelegate starts null but is read by loadContent, unloadContent, makeVisible and, from
 * KitKat on, onCreateInputConnection, so it must be set before any of them runs.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent, HasOnDoubleTapListener,
        HasOnGestureListener, VisibilityOverrider {

    protected @Inject BackgroundExecutor _backgroundExecutor;
    /**
     * Supplied by the caller rather than injected; its paused and resumed signals drive the two
     * handlers below.
     */
    protected final ActivityLifecycleService _activityLifecycleService;
    protected @Inject SignalFactory _signalFactory;

    // JavaScript Scrolling Management
    protected DpsWebViewGestureListener _localGestureListener = null;

    protected @Inject FolioViewGestureDetector _centralGestureDetector;
    protected @Inject FolioViewGestureListener _centralGestureListener;
    @Inject WebViewUtils _webViewUtils;
    protected @Inject NetworkUtils _networkUtils;

    protected IContentLifecycle _lifecycleDelegate = null;
    protected boolean _scaleContentToFit = true;
    protected boolean _useTransparentBackground = false;
    protected boolean _userInteractionEnabled = true;

    protected Uri _uri = null;
    /**
     * loadContent takes and clears the anchor with getAndSet(null), so a pending anchor is applied
     * to one load only.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    /**
     * _hasLoaded becomes true once loadUrl is issued and stops loadContent from loading again;
     * _loadCompleted becomes true only in onPageFinished, and onTouchEvent refuses every event
     * until then.
     */
    protected boolean _hasLoaded = false;
    protected boolean _loadCompleted = false;

    /**
     * Cleared on each ACTION_DOWN and set through setDownReturned; volatile makes a write from any
     * thread visible to the touch path.
     */
    private volatile boolean _downReturned;
    /**
     * Raw screen coordinates of the last event that onTouchEvent accepted, exposed through
     * getLatestX and getLatestY.
     */
    private float _latestX;
    private float _latestY;

    /**
     * Resumes this web view when the folio activity resumes.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        // Pause and resume of any activity other than FolioActivity are ignored.
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                onResume();
            }
        }
    };

    /**
     * Registered in loadContent and removed in unloadContent, like the resume handler.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                onPause();
            }
        }
    };

    /**
     * Injection must come before initViews because initViews uses _webViewUtils; the application
     * context must be a MainApplication or the cast fails.
     */
    public DpsAbstractWebView(Context context, String readerPrefix, ActivityLifecycleService activityLifecycleService) {
        super(context);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _activityLifecycleService = activityLifecycleService;

        initViews(readerPrefix);

        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The && order means the lifecycle delegate is only read from KitKat on; switching to a
        // software layer and back to hardware runs only while the page is in view and the input
        // method is accepting text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
            // toggle hardware acceleration while the input method is accepting text
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isAcceptingText()) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        return super.onCreateInputConnection(outAttrs);
    }

    //////////////////////////////////////////////////////////////
    //	\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=	//
    //	ICS:	Special Scroll Handling - ONLY ON 4.0.3				//
    /**
     * Best guess for who should handle the gestures between the viewer and this web view.
     * Set in onTouchEvent.
     */

    protected boolean _hasSentDownToWebView = false;
    /**
     * UNKNOWN after every ACTION_DOWN; with CENTRAL, routeEvent feeds the central detector, and
     * with WEBVIEW it feeds the WebView's own handler.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    /**
     * Copies made with MotionEvent.obtain, kept on 4.0.3 only while the target is UNKNOWN and no
     * answer has come; cleared on ACTION_DOWN.
     */
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();
    /**
     * Grows together with the cache, so whenever it exceeds 3 the cache holds at least 4 events;
     * the decision is therefore made on the fifth unanswered event after a down.
     */
    private int _numUnansweredEvents = 0;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * Reused buffer for getLocationOnScreen so move events do not allocate.
     */
    private final int[] _viewLocation = new int[2];

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Above 4.0.3 every touch event reports the current scroll position to onScrollChanged
        // with old equal to new, before any filtering.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }

        // Returning false for a down means Android sends this view no further events of that
        // gesture.
        if (!_userInteractionEnabled || !_loadCompleted) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
            return false;
        }

        final int action = event.getActionMasked();

        // only dispatch down if allowed
        // used with tracking performed in FolioViewGestureDetector
        if (_centralGestureDetector.isDpsHandlingPointer() && MotionEvent.ACTION_DOWN == action) {
            // Another view has already claimed the pointer through the flag shared on the central
            // detector, so this down is refused.
            return false;
        }

        // we don't handle pointers, so always yield to webview
        if (MotionEvent.ACTION_POINTER_DOWN == action) {
            // A second finger gives the rest of the gesture to the WebView; on 4.0.3 the stored
            // down is cancelled and sent again so the WebView restarts from it.
            setGestureTarget(GestureTarget.WEBVIEW);

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                final MotionEvent latestDown = MotionEvent.obtain(getLatestDownEvent());
                latestDown.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(latestDown);
                super.onTouchEvent(getLatestDownEvent());
            }
        }

        final int[] webViewLocation = new int[2];
        this.getLocationOnScreen(webViewLocation);

        // ACTION_DOWN claims the shared pointer flag and resets all per-gesture state; ACTION_UP
        // and ACTION_CANCEL release the flag, and ACTION_UP also keeps a copy of the event.
        if (MotionEvent.ACTION_DOWN == action) {
            _centralGestureDetector.setDpsHandlingPointer(true);
            resetGestureState(event, webViewLocation);
        } else if (MotionEvent.ACTION_UP == action) {
            _centralGestureDetector.setDpsHandlingPointer(false);
            setLatestUpEvent(MotionEvent.obtain(event));
        } else if (MotionEvent.ACTION_CANCEL == action) {
            _centralGestureDetector.setDpsHandlingPointer(false);
        }

        // Fallback for 4.0.3 only, used while JavaScript has not reported whether it handled the
        // down.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && GestureTarget.UNKNOWN == getGestureTarget()) {
            if (_numUnansweredEvents > 3) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");

                // Displacement is first cached minus last cached: a finger going from x=100 to
                // x=40 gives tX=60, which canWebViewScroll reads as a finger moving left.
                if (canWebViewScroll(
                        Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX()),
                        Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY()))) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else {
                    // The page cannot scroll that way, so the viewer gets the gesture: every
                    // cached event is replayed to it, and a cancelled copy of the down ends the
                    // WebView's own gesture.
                    setGestureTarget(GestureTarget.CENTRAL);
                    for (final MotionEvent cachedEvent : _motionEventCache) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, cachedEvent.getRawX(), cachedEvent.getRawY());
                        sendToCentral(cachedEvent);
                    }

                    if (null != getLatestDownEvent()) {
                        final MotionEvent latestDown = MotionEvent.obtain(getLatestDownEvent());
                        latestDown.setAction(MotionEvent.ACTION_CANCEL);
                        consumeTouchEvent(latestDown);
                    }
                }
            } else {
                // replay cached events to the viewer if JavaScript does not answer in time
                if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                    // Schedules the replay 100 ms after the finger lifts; setDownReturned removes
                    // it if the answer comes first.
                    postDelayed(_replayToCentral, 100);
                }
            }

            // Checked after the threshold test, so the current event is cached only when it too is
            // unanswered.
            if (!_downReturned) {
                _numUnansweredEvents++;
                _motionEventCache.add(MotionEvent.obtain(event));
            }
        }

        _latestX = event.getRawX();
        _latestY = event.getRawY();

        DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);

        // Returning true keeps the rest of the gesture coming to this view whatever routeEvent did
        // with it.
        routeEvent(event);

        return true;
    }

    /**
     * If JavaScript still has not answered, every cached event goes to the central detector;
     * sendToCentral rewrites each cached event's location in place.
     */
    private Runnable _replayToCentral = new Runnable() {
        @Override
        public void run() {
            if (!_downReturned) {
                for (final MotionEvent cachedEvent : _motionEventCache) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    sendToCentral(cachedEvent);
                }
            }
        }
    };

    //
    //	OnGestureListener Implementation
    //---------------------
    @Override
    public OnGestureListener getOnGestureListener() {
        // The same listener, built in the constructor, also serves as the double-tap listener
        // below.
        return _localGestureListener;
    }

    //
    //	OnDoubleTapListener Implementation
    //---------------------
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    //////////////////////////////////////////////////////////////
    //	\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=	//
    //	IContent Implementation - View										//
    //---------------------
    @Override
    public View getView() {
        return this;
    }

    //////////////////////////////////////////////////////////////
    //	\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=	//
    //	IContent Implementation - Lifecycle Support Properties				//
    //---------------------
    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    //////////////////////////////////////////////////////////////
    //	\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=	//
    //	IContent Implementation - Scaling Override							//

    //---------------------
    @Override
    public boolean setLayerType(int layerType) {
        // Only software and hardware layers are applied, always with a null paint; any other
        // value, such as LAYER_TYPE_NONE, is ignored and returns false.
        boolean ret = false;

        if (layerType == View.LAYER_TYPE_SOFTWARE || layerType == View.LAYER_TYPE_HARDWARE) {
            super.setLayerType(layerType, null);
            ret = true;
        }

        return ret;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }

    @Override
    public boolean actingVisible() {
        return true;
    }

    @Override
    public void setScalingFactor(float scaleFactor, float accumulatedScaleFactor, Rect currentBoundingBox, boolean fitViewport) {

        // On 4.0.3 only, when the step factor differs from the accumulated factor, the view
        // switches to a software layer once and stays there.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Float.compare(scaleFactor, accumulatedScaleFactor) != 0) {

            if (getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

        }
    }

    /**
     * @return the stored down event (which then clears the state of the object)
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        // Clearing the stored reference means resetGestureState will no longer recycle this event,
        // so the caller then owns it.
        final MotionEvent ret = getLatestDownEvent();

        setLatestDownEvent(null);

        return ret;
    }

    /**
     * @return the stored up event (which then clears the state of the object)
     */
    public MotionEvent retrieveLatestUpEventForConsumption() {
        final MotionEvent ret = getLatestUpEvent();

        setLatestUpEvent(null);

        return ret;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }


    /**
     * Any value cancels a pending replay, so the cached events are not sent to the viewer after
     * this call.
     */
    public void setDownReturned(boolean value) {
        _downReturned = value;
        removeCallbacks(_replayToCentral);
    }

    /**
     * Goes straight to WebView handling, bypassing gesture routing; a null event is logged, not
     * thrown.
     */
    public void consumeTouchEvent(final MotionEvent event) {
        if (null != event) {
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * True once the page is scrolled right of its origin; isOffsetY is the same test for vertical
     * scroll.
     */
    public boolean isOffsetX() {
        return getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return getScrollY() > 0;
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget gestureTarget) {
        this._gestureTarget = gestureTarget;
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    /**
     * These getters expose the protected compute*Scroll* methods, which canWebViewScroll and
     * outside callers use to measure room to scroll.
     */
    public int getVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }

    //////////////////////////////////////////////////////////////
    //	\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=\/=	//
    //	IContent Implementation - Life Cycle										//
    public boolean loadContent() {
        // Zoom settings apply on every call; the page, the background and the handlers are set up
        // only while _hasLoaded is false.
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        boolean loaded = false;

        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        if (!_hasLoaded) {

            if (_scaleContentToFit) {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }

            if (_useTransparentBackground) {
                // Color 0 is fully transparent.
                setBackgroundColor(0);
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            // If the URI does not resolve, nothing is loaded but loaded is still returned true,
            // and _hasLoaded stays false, so the next call runs this block again.
            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {

                // Apply the pending named anchor as the URL fragment.
                final Uri.Builder uriBuilder = _uri.buildUpon();
                uriBuilder.encodedFragment(_namedAnchor.getAndSet(null));
                final String uri = uriBuilder.build().toString();

                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);
                loadUrl(uri);

                _hasLoaded = true;
            }

            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

            loaded = true;
        }

        // Visibility and the FULL ready state are set on every call, even when the page was
        // already loaded.
        makeVisible();

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        return loaded;
    }

    /**
     * Only clears the flag; the next loadContent call loads the URL again.
     */
    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        _hasLoaded = false;
    }

    /**
     * A visibility blocker is added before the page is blanked; clearing _loadCompleted makes
     * onTouchEvent refuse touches, and clearing _hasLoaded lets the next loadContent load again.
     */
    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        _lifecycleDelegate.addVisibilityBlocker(this);

        loadUrl("about:blank");

        _hasLoaded = false;
        _loadCompleted = false;

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        _activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);
    }

    /**
     * The only place _loadCompleted becomes true, which is what lets touches through.
     */
    public void onPageFinished() {
        _loadCompleted = true;
    }

    //---------------------
    void makeVisible() {
        // Removes the blocker unloadContent added, then reports the current scroll position to
        // onScrollChanged.
        _lifecycleDelegate.removeVisibilityBlocker(this);

        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    @SuppressLint("NewApi")
    void initViews(String readerPrefix) {
        _webViewUtils.applyViewerConfig(this);

        // From Jelly Bean on, pages loaded from file URLs may reach content of any origin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // Page scripts see this object under the given name and can drive viewer gestures through
        // it.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), readerPrefix), "_adobedps_native_overlay");

        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
    }

    private void setLatestDownEvent(MotionEvent latestDownEvent) {
        this._latestDownEvent = latestDownEvent;
    }

    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent latestUpEvent) {
        this._latestUpEvent = latestUpEvent;
    }

    /**
     * Only a CENTRAL target is reconsidered: move events compare the view's on-screen x with the
     * previous move, and a page that can scroll the matching way can take the gesture back;
     * otherwise every event goes to the WebView's own handler.
     */
    private void routeEvent(MotionEvent event) {

        if (GestureTarget.CENTRAL == _gestureTarget) {

            if (MotionEvent.ACTION_MOVE == event.getActionMasked()) {

                getLocationOnScreen(_viewLocation);

                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.LEFT;
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.RIGHT;
                }

                // Handoff happens when the view crosses back over where it stood at the down: with
                // offset 0, prev 30 and x now -5, the direction is LEFT and 30 > 0 and -5 <= 0, so
                // the page takes over if willWebViewScroll allows.
                if (Direction.LEFT == _gestureMotionState.direction && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos && _viewLocation[0] <= _gestureMotionState.offsetXPos && willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if (Direction.RIGHT == _gestureMotionState.direction && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos && _viewLocation[0] >= _gestureMotionState.offsetXPos && willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }

                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            if (GestureTarget.CENTRAL == _gestureTarget) {

                sendToCentral(event);

                // Even under CENTRAL, up and cancel also reach the WebView so its own gesture
                // ends.
                if (MotionEvent.ACTION_CANCEL == event.getActionMasked() || MotionEvent.ACTION_UP == event.getActionMasked()) {
                    super.onTouchEvent(event);
                }
            } else {
                super.onTouchEvent(event);
            }
        } else {
            super.onTouchEvent(event);
        }
    }

    /**
     * Mutates the event so its local coordinates become screen coordinates, so the central
     * detector sees positions that do not depend on where this view is.
     */
    private void sendToCentral(MotionEvent event) {
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    /**
     * Slope |tY/tX| above 1 tests vertical room and anything else, including exactly 1, tests
     * horizontal room; no movement gives slope 1 with tX 0, which logs an error and returns false.
     * For tX=10 and tY=-30 the slope is 3 and the finger moved down, so it returns true when the
     * vertical offset is above 0.
     */
    private boolean canWebViewScroll(int tX, int tY) {

        boolean ret = true;
        float slope;

        if (0 != tX) {
            slope = Math.abs((float) tY / tX);// m = (y2 - y1) / (x2 - x1)
        } else if (0 != tY) {
            slope = Float.MAX_VALUE;// this is an unusual occurrence
        } else {
            slope = 1;
        }

        if (slope > 1) {

            final int vScrollOffset = getVerticalScrollOffset();

            // vertical component
            if (tY < 0) { // Finger DOWN / scrolling UP
                if (vScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollOffset);
                    return ret;
                }
            } else if (tY > 0) {// Finger UP/scrolling DOWN

                final int vScrollExtent = getVerticalScrollExtent();
                final int vScrollRange = getVerticalScrollRange();

                if (vScrollExtent + vScrollOffset < vScrollRange) {

                    final int availableY = vScrollRange - (vScrollExtent + vScrollOffset);

                    if (availableY > 0) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.",
                                availableY);
                        return ret;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction," +
                        " because slope is > 1 [%f], yet dY=0.", slope);
            }
        } else {

            final int hScrollOffset = getHorizontalScrollOffset();

            // horizontal component
            if (tX < 0) { // Finger RIGHT / scrolling LEFT
                if (hScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.",
                            hScrollOffset);
                    return ret;
                }
            } else if (tX > 0) {// Finger LEFT / scrolling RIGHT

                final int hScrollExtent = getHorizontalScrollExtent();
                final int hScrollRange = getHorizontalScrollRange();

                // Room to scroll right: with range 2000, extent 800 and offset 1000, 1800 < 2000,
                // so 200 pixels remain and it returns true.
                if (hScrollExtent + hScrollOffset < hScrollRange) {
                    final int availableX = hScrollRange - (hScrollExtent + hScrollOffset);
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.",
                            availableX);
                    return ret;
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction," +
                        " because slope is < 1 [%f], yet dX=0.", slope);
            }
        }

        return false;
    }

    /**
     * Old events are read before being replaced so they can be recycled; the new down is kept as a
     * copy because the framework reuses the event passed in.
     */
    private void resetGestureState(MotionEvent event, final int[] webViewLocation) {

        final MotionEvent currentUp = getLatestUpEvent();
        setLatestUpEvent(null);

        if (null != currentUp) {
            currentUp.recycle();
        }

        final MotionEvent currentDown = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(event));

        if (null != currentDown) {
            currentDown.recycle();
        }

        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());

        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);

        _downReturned = false;
        _numUnansweredEvents = 0;
        _motionEventCache.clear();

        // Records the view's current on-screen x as both the start and the previous position.
        _gestureMotionState.reset();
    }

    /**
     * Exposes either the Reading API or the standard JavaScript API to the page.
     *
     * @param readingApiEnabled whether to expose the Reading API
     */
    protected void setReadingApiEnabled(boolean readingApiEnabled) {
        // Both branches use the same interface name, so the page sees one bridge object under it;
        // injected objects reach JavaScript only after the next page load.
        if (readingApiEnabled) {
            addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
        } else {
            addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
        }
    }

    /**
     * LEFT is blocked only when the right edge is reached: range 1500, width 1000 and scrollX 500
     * give 1500 == 1500, so false; RIGHT is blocked only at scrollX 0.
     */
    private boolean willWebViewScroll(final GestureMotionState gestureMotionState) {

        boolean willScroll = false;

        final int contentX = computeHorizontalScrollRange();
        final int width = getWidth();
        final int currentX = getScrollX();

        if (Direction.LEFT == gestureMotionState.direction) {

            if (width + currentX != contentX) {
                willScroll = true;
            }
        } else if (Direction.RIGHT == gestureMotionState.direction) {

            if (currentX != 0) {
                willScroll = true;
            }
        }

        return willScroll;
    }

    /**
     * NONE lasts from a reset until the view's x first changes.
     */
    private enum Direction {
        NONE,
        LEFT,
        RIGHT
    }

    /**
     * Inner, not static, so reset can read the view's location; since only one instance exists,
     * writing through _gestureMotionState in reset updates this same object.
     */
    private class GestureMotionState {
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public Direction direction = Direction.NONE;

        public void reset() {
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            this.direction = Direction.NONE;
        }
    }
}
