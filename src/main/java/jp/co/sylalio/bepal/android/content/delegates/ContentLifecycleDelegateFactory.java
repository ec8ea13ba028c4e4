/*
 * Singleton factory for the two lifecycle delegate subclasses, whose constructors are
 * package-private, so code in other packages obtains them here. It holds no state, and each call
 * returns a new delegate wired with the given view, signal factory and options.
 */
package jp.co.sylalio.bepal.android.content.delegates;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.content.HtmlAssetView;
import jp.co.sylalio.bepal.android.content.LoadPriority;
import jp.co.sylalio.bepal.android.content.overlays.web.WebOverlayView;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;

@Singleton
public class ContentLifecycleDelegateFactory {

    @Inject
    public ContentLifecycleDelegateFactory() {
    }

    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
                                                                       LoadPriority.ContentType contentType,
                                                                       SignalFactory signalFactory) {
        // The content type given here becomes part of every LoadPriority the delegate builds.
        return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
    }

    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
                                                                         boolean shouldAutoStart,
                                                                         int autoStartDelay,
                                                                         Executor executor,
                                                                         ActivityLifecycleService activityLifecycleService,
                                                                         SignalFactory signalFactory) {
        // The executor and activity lifecycle service go on to the overlay base class.
        // shouldAutoStart and autoStartDelay decide whether the overlay loads as soon as it is
        // near or in view.
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay,
                executor, activityLifecycleService, signalFactory);
    }
}
