/*
 * Dagger adapter that fills WebOverlayView's injected field: attach resolves the factory binding
 * and the DpsAbstractWebView members binding, getDependencies reports both, and injectMembers uses
 * them. The linker must call attach before injectMembers, since both bindings stay null until
 * then.
 */
package jp.co.sylalio.bepal.android.content.overlays.web;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegateFactory;
import jp.co.sylalio.bepal.android.webview.DpsAbstractWebView;

/**
 * Injector for WebOverlayView
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
    /** Binding :: ContentLifecycleDelegateFactory */
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;

    /** Binding :: DpsAbstractWebView */
    private Binding<DpsAbstractWebView> supertypeBinding;

    /**
     * Constructor
     */
    public WebOverlayView$$InjectAdapter() {
        // The null provide key with a "members/" key registers this adapter for field injection
        // only, not for creating instances.
        super(null, "members/jp.co.sylalio.bepal.android.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    /**
     * Attach method
     *
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
        // Requesting the superclass's members binding lets fields declared on DpsAbstractWebView
        // be injected through this adapter as well.
        supertypeBinding = (Binding<DpsAbstractWebView>)linker.requestBinding("members/jp.co.sylalio.bepal.android.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
    }

    /**
     * Get dependencies
     *
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(supertypeBinding);
    }

    /**
     * Inject members
     *
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(WebOverlayView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        // This class's own field is set first, then injection is handed to the superclass binding
        // for its fields.
        supertypeBinding.injectMembers(object);
    }
}
