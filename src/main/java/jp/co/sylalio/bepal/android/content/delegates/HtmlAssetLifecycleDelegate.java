/*
 * Turns lifecycle transitions into load and unload requests on an HTML asset view. Entering view
 * or near range loads the content; going outside or leaving far range unloads it. Each request is
 * posted to the view's message queue after any pending load or unload is removed, so only the
 * latest request runs. Losing focus while in FAR, NEAR or IN_VIEW only marks the view to reload
 * next time.
 */
package jp.co.sylalio.bepal.android.content.delegates;

import jp.co.sylalio.bepal.android.content.HtmlAssetView;
import jp.co.sylalio.bepal.android.content.LoadPriority;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {

    private final HtmlAssetView _htmlAssetView;
    private final Object _loadContentLock = new Object();

    HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
                               LoadPriority.ContentType contentType,
                               SignalFactory signalFactory) {
        super(htmlAssetView, contentType, signalFactory);
        _htmlAssetView = htmlAssetView;
    }

    @Override
    public void onInView() {
        super.onInView();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

        loadContent();
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        super.onNear(subPriority, location);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        loadContent();
    }

    @Override
    public void onOutside() {
        super.onOutside();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

        unloadContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // The ordinal order is EXIT_FAR < OUTSIDE < FAR < NEAR < IN_VIEW. So FAR, NEAR and IN_VIEW
        // keep the content, while OUTSIDE or EXIT_FAR unload it.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            _htmlAssetView.forceNextReload();
        } else {
            unloadContent();
        }
    }

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    /**
     * The lock makes remove-then-post one step across threads. For example, onNear followed by
     * onOutside, before the queue runs, leaves only the unload pending.
     */
    private void postExclusively(Runnable runnable) {
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _htmlAssetView.post(runnable);
        }
    }

    private void removeSupercededCallbacks() {
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }

    /**
     * Each runnable is a single field instance, so removeCallbacks can find a pending post by
     * identity.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.unloadContent();
        }
    };
}
