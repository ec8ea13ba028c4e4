/*
 * Supplies the Dagger object graph with the bindings that come from the application object itself:
 * the application under three keys, a system service looked up from it, the graph the application
 * holds, and a few choices of implementation. A MainApplication is passed to the constructor
 * before the graph exists, and each binding that returns the application or something derived from
 * it reads that one stored instance. Methods marked @Singleton run on the first request and their
 * result is reused for the graph's lifetime. The other methods run on each injection, so unscoped
 * keys such as AnimatorSetFactory yield a new object each time, while the application keys return
 * the same object anyway.
 */
package jp.co.sylalio.bepal.android;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import javax.inject.Provider;
import javax.inject.Singleton;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;
import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayStartTracker;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.analytics.overlays.VideoOverlayTracker;
import jp.co.sylalio.bepal.android.auth.AuthenticationFragment;
import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.content.AssetView;
import jp.co.sylalio.bepal.android.content.CrossfadeView;
import jp.co.sylalio.bepal.android.content.HtmlAssetView;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.content.MemoryManager;
import jp.co.sylalio.bepal.android.content.overlays.AnimatorSetFactory;
import jp.co.sylalio.bepal.android.content.overlays.BackgroundAudioService;
import jp.co.sylalio.bepal.android.content.overlays.CrossfadeOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.CustomVideoControls;
import jp.co.sylalio.bepal.android.content.overlays.CustomVideoView;
import jp.co.sylalio.bepal.android.content.overlays.FullscreenVideoActivity;
import jp.co.sylalio.bepal.android.content.overlays.ImageOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.ImageSequenceOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.ImagePanOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.ScrollableFrameOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.SlideshowAnimator;
import jp.co.sylalio.bepal.android.content.overlays.VideoOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayActionTasks;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.content.overlays.web.WebOverlayView;
import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.folioview.controller.ArticleContentViewController;
import jp.co.sylalio.bepal.android.folioview.controller.ArticleViewController;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewController;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.folioview.model.VideoOverlayViewModel;
import jp.co.sylalio.bepal.android.folioview.toc.TocListAdapter;
import jp.co.sylalio.bepal.android.folioview.toc.TocListItemView;
import jp.co.sylalio.bepal.android.folioview.toc.TocListView;
import jp.co.sylalio.bepal.android.folioview.view.ScrollView2D;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.image.BitmapPool;
import jp.co.sylalio.bepal.android.jsapi.JsApiMediator;
import jp.co.sylalio.bepal.android.jsapi.LibraryApiMediator;
import jp.co.sylalio.bepal.android.jsapi.ReadingApiMediator;
import jp.co.sylalio.bepal.android.library.CoverGridView;
import jp.co.sylalio.bepal.android.library.CoverView;
import jp.co.sylalio.bepal.android.library.EntitlementBannerView;
import jp.co.sylalio.bepal.android.library.HtmlLibraryView;
import jp.co.sylalio.bepal.android.library.model.LibraryViewModel;
import jp.co.sylalio.bepal.android.library.operation.ArticleParse;
import jp.co.sylalio.bepal.android.library.operation.BaseFolioDownload;
import jp.co.sylalio.bepal.android.library.operation.BaseSectionDownload;
import jp.co.sylalio.bepal.android.library.operation.DownloadManager;
import jp.co.sylalio.bepal.android.library.operation.FolioArchive;
import jp.co.sylalio.bepal.android.library.operation.FolioDownload;
import jp.co.sylalio.bepal.android.library.operation.FolioParse;
import jp.co.sylalio.bepal.android.library.operation.FolioPurchase;
import jp.co.sylalio.bepal.android.library.operation.FolioUpdate;
import jp.co.sylalio.bepal.android.library.operation.GetFolioInfo;
import jp.co.sylalio.bepal.android.library.operation.LibraryUpdate;
import jp.co.sylalio.bepal.android.library.operation.LoadPreview;
import jp.co.sylalio.bepal.android.library.operation.PartDownload;
import jp.co.sylalio.bepal.android.library.operation.RegisterReceipt;
import jp.co.sylalio.bepal.android.library.operation.SectionDownload;
import jp.co.sylalio.bepal.android.library.operation.SectionUpdate;
import jp.co.sylalio.bepal.android.library.operation.SignIn;
import jp.co.sylalio.bepal.android.library.operation.SignOut;
import jp.co.sylalio.bepal.android.library.operation.StackDownloadManager;
import jp.co.sylalio.bepal.android.library.operation.Subscribe;
import jp.co.sylalio.bepal.android.library.operation.ViewFolio;
import jp.co.sylalio.bepal.android.library.settings.SettingsActivity;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.OtherFolioPart;
import jp.co.sylalio.bepal.android.model.Section;
import jp.co.sylalio.bepal.android.model.Subscription;
import jp.co.sylalio.bepal.android.persistence.UpgradeHelper;
import jp.co.sylalio.bepal.android.placeholder.SdcardBrowserActivity;
import jp.co.sylalio.bepal.android.signal.collection.SignalingArrayList;
import jp.co.sylalio.bepal.android.signal.collection.SignalingHashMap;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.ConnectivityBroadcastReceiver;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.webview.DpsWebViewClient;
import jp.co.sylalio.bepal.android.webview.DpsWebViewGestureListener;
import jp.co.sylalio.bepal.android.webview.DpsWebViewJavascriptInterface;
import jp.co.sylalio.bepal.android.webview.InAppBrowserFragment;
import jp.co.sylalio.bepal.android.webview.JavascriptEventToViewerGesture;

/**
 * The application's object graph.  Dagger builds it by reflection: {@code injects} lists every
 * runtime class handed to ObjectGraph.inject() or get() (a constructor in a base class that
 * injects {@code this} needs each concrete subclass listed), {@code staticInjections} every class
 * with static @Inject fields, and the @Provides methods fill the keys that no @Inject constructor
 * or committed adapter can.
 */
@Module(
    injects = {
        // started from MainApplication
        MainApplication.class,
        UpgradeHelper.class,
        NetworkUtils.class,
        ActivityLifecycleService.class,
        TrackerService.class,

        // activities, fragments, services, receivers
        LibraryActivity.class,
        SdcardBrowserActivity.class,
        FolioActivity.class,
        FullscreenVideoActivity.class,
        BackgroundAudioService.class,
        SettingsActivity.class,
        WebViewActivity.class,
        HtmlLibraryFragment.class,
        NativeLibraryFragment.class,
        AuthenticationFragment.class,
        InAppBrowserFragment.class,
        ConnectivityBroadcastReceiver.class,
        ExternalIntentHandler.class,

        // library
        CoverGridView.class,
        EntitlementBannerView.class,
        CoverView.class,
        HtmlLibraryView.class,
        LibraryViewModel.class,
        StackDownloadManager.class,

        // images and memory
        BitmapPool.class,
        BitmapFactory.class,
        MemoryManager.class,
        MediaPlaybackManager.class,

        // content views (subclasses of the self-injecting AssetView, CrossfadeView, DpsAbstractWebView)
        AssetView.class,
        ImageOverlayView.class,
        CrossfadeView.class,
        CrossfadeOverlayView.class,
        HtmlAssetView.class,
        WebOverlayView.class,

        // JavaScript bridge
        JsApiMediator.class,
        LibraryApiMediator.class,
        ReadingApiMediator.class,

        // overlay analytics
        OverlayTracker.class,
        VideoOverlayTracker.class,
        OverlayStartTracker.class,

        // overlays
        VideoOverlayViewModel.class,
        SlideshowAnimator.class,
        CustomVideoView.class,
        ImagePanOverlayView.class,
        CustomVideoControls.class,
        VideoOverlayView.class,
        ImageSequenceOverlayView.class,
        ScrollableFrameOverlayView.class,
        OverlayBindingActionService.class,
        OverlayActionTasks.OpenLinkActionTask.class,
        OverlayActionTasks.ParallelActionTask.class,

        // viewer
        TocListItemView.class,
        TocListAdapter.class,
        TocListView.class,
        ScrollView2D.class,
        FolioViewController.class,
        ArticleViewController.class,
        ArticleContentViewController.class,
        DpsWebViewJavascriptInterface.class,
        DpsWebViewGestureListener.class,
        DpsWebViewClient.class,
        JavascriptEventToViewerGesture.class,

        // model objects (FolioFactory, ModelObjectCache)
        Folio.class,
        Article.class,
        OtherFolioPart.class,
        Section.class,
        Subscription.class,

        // operations (OperationFactory, ModelObjectCache)
        LibraryUpdate.class,
        SignIn.class,
        SignOut.class,
        Subscribe.class,
        FolioDownload.class,
        FolioUpdate.class,
        FolioPurchase.class,
        RegisterReceipt.class,
        FolioArchive.class,
        LoadPreview.class,
        ViewFolio.class,
        SectionDownload.class,
        SectionUpdate.class,
        PartDownload.class,
        FolioParse.class,
        ArticleParse.class,
        GetFolioInfo.class
    },
    staticInjections = {
        ARApp.class,
        BitmapFactory.class,
        FolioViewUtils.class,
        BaseFolioDownload.class,
        BaseSectionDownload.class,
        FolioArchive.class,
        OtherFolioPart.class,
        SignalingArrayList.class,
        SignalingHashMap.class,
        Folio.class,
        Article.class,
        Section.class,
        Subscription.class
    }
)
public class ApplicationModule {
    // The only state the module holds; final and set once, so every binding that returns or
    // derives from the application sees the same object for the life of the module.
    private final MainApplication _application;

    // The field is dereferenced with no null check by the provider methods that use it, so a null
    // application here would fail only when one of those bindings is first requested, not at
    // construction.
    public ApplicationModule(MainApplication application) {
        _application = application;
    }

    // No scope is needed: each call returns the stored instance, so the MainApplication key
    // already resolves to one object.
    @Provides
    MainApplication provideMainApplication() {
        return _application;
    }

    // Binds the same object under the platform Application type, which is what TrackerService's
    // constructor asks for, so such classes need not depend on MainApplication.
    @Provides
    Application provideApplication() {
        return _application;
    }

    // Context resolves to the application object and never to an activity, so anything injected
    // with a Context holds one that lives as long as the process rather than as long as a screen.
    @Provides
    Context provideContext() {
        return _application;
    }

    @Provides
    ConnectivityManager provideConnectivityManager() {
        // Unscoped, so getSystemService runs on each injection; the cast holds because the
        // CONNECTIVITY_SERVICE key yields a ConnectivityManager.
        return (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Read when it is requested: the module exists before the graph does.
     */
    @Provides
    ObjectGraph provideObjectGraph() {
        // Because this binding is unscoped, each injection calls getApplicationGraph() again and
        // gets whatever graph the application holds at that moment.
        return _application.getApplicationGraph();
    }

    /**
     * Initialised once.  Images are cached on disk with no size or count limit, so the cache file
     * of a loaded image stays where getDiscCache() finds it.
     */
    @Provides
    @Singleton
    ImageLoader provideImageLoader() {
        // getInstance() returns the library's process-wide loader, so the @Singleton scope does
        // not make it unique; it only keeps this method from running again within the graph.
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // The guard leaves a loader that is already initialised, and its configuration, as it is,
        // so this block takes effect only if nothing else has called init first.
        if (!imageLoader.isInited()) {
            // These options become the defaults, used by display and load calls that pass no
            // options of their own; calls that pass their own options do not get disk caching from
            // here.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();
            // Built from the application rather than from an activity, so the loader's
            // configuration does not hold on to a screen.
            imageLoader.init(new ImageLoaderConfiguration.Builder(_application)
                .defaultDisplayImageOptions(options)
                .build());
        }
        return imageLoader;
    }

    /**
     * The content viewer signs in at the distribution service; otherwise the entitlement service
     * does.
     */
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(
        SettingsService settingsService,
        Provider<DistributionService> distributionService,
        Provider<EntitlementService> entitlementService)
    {
        // Only the chosen Provider's get() runs, so the other service is not built for this
        // binding. With @Singleton the setting is read once, at the first request; if
        // isAdobeContentViewer() is true then, DistributionService serves for the rest of the
        // graph's life even if the setting later changes.
        return settingsService.isAdobeContentViewer() ? distributionService.get() : entitlementService.get();
    }

    /**
     * One manager for every download: it keeps the download stack.
     */
    @Provides
    @Singleton
    DownloadManager provideDownloadManager(StackDownloadManager downloadManager) {
        // StackDownloadManager comes from its own binding; the @Singleton scope here fixes the
        // first instance received as the one that every DownloadManager injection gets.
        return downloadManager;
    }

    @Provides
    AnimatorSetFactory provideAnimatorSetFactory() {
        // Unscoped, so each injection point receives its own new factory and none is shared
        // between users.
        return new AnimatorSetFactory();
    }
}
