package jp.co.sylalio.bepal.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector;
import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureListener;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.web.WebViewUtils;

/**
 * A manifest of {@code @Inject}ed constructors, fields and methods.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<FolioViewGestureDetector> _centralGestureDetector;
    private Binding<FolioViewGestureListener> _centralGestureListener;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<WebViewUtils> _webViewUtils;

    public DpsAbstractWebView$$InjectAdapter() {
        super(null, "members/jp.co.sylalio.bepal.android.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    /**
     * Used by the injector to initialize the binding's dependencies. The
     * implementation should use {@code linker} to request its dependencies via
     * {@code linker.requestBinding(dependency name)}. The linker will populate
     * the dependencies before {@code attach()} returns.
     * <p/>
     * <p>Binding implementations should never cache a dependency returned by
     * {@code requestBinding}. The object that is passed in may be different on
     * each call!
     * <p/>
     * <p>Do not retain a reference to {@code linker} after the injector has
     * been created.
     *
     * @param linker to request bindings from
     */
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", DpsAbstractWebView.class);
        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
        _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils", DpsAbstractWebView.class);
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.web.WebViewUtils", DpsAbstractWebView.class);
    }

    /**
     * Returns the binding's transitive dependencies.
     *
     * @param gets      a set to add bindings to. The caller should also call the
     *                  injections' {@code getDependencies()} method.
     * @param injectios a set to add instance injections. The caller should
     *                  call {@code getDependencies()} on these.
     */
    @Override
    public void getDependencies(Set<Binding<?>> gets, Set<Binding<?>> injectios) {
        injectios.add(_signalFactory);
        injectios.add(_centralGestureDetector);
        injectios.add(_centralGestureListener);
        injectios.add(_backgroundExecutor);
        injectios.add(_networkUtils);
        injectios.add(_webViewUtils);
    }

    /**
     * Injects the members defined by this binding's type.
     *
     * @param object a non-null instance of type T. Injected members include both the
     *               target type's fields and methods.
     */
    @Override
    public void injectMembers(DpsAbstractWebView object) {
        object._signalFactory = _signalFactory.get();
        object._centralGestureDetector = _centralGestureDetector.get();
        object._centralGestureListener = _centralGestureListener.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._webViewUtils = _webViewUtils.get();
    }
}
