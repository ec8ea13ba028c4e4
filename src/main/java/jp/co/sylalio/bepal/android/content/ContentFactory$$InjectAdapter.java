/*
 * Binds ContentFactory into Dagger 1's object graph. During attach the linker resolves seven
 * dependency bindings by their fully qualified class-name keys. getDependencies reports those
 * bindings for graph checks. get builds a ContentFactory with its no-argument constructor and then
 * fills its package-private fields through injectMembers. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package jp.co.sylalio.bepal.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.pdf.PdfManager;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;

/**
 * A per-type factory, used to create each instance of type
 * {@link jp.co.sylalio.bepal.android.content.ContentFactory}.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
    /**
     * Each field holds the linker's binding for one injected ContentFactory field, and the fields
     * mirror that class's fields one for one.
     */
    private Binding<RendererFactory> _rendererFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<PdfManager> _pdfManager;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;

    public ContentFactory$$InjectAdapter() {
        // Dagger 1's Binding takes a provide key, a members-injection key, a singleton flag and a
        // requiredBy object. The value true matches ContentFactory's @Singleton annotation.
        super("jp.co.sylalio.bepal.android.content.ContentFactory", "members/jp.co.sylalio.bepal.android.content.ContentFactory",
                true, ContentFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // The cast to the typed Binding is unchecked, so the key string must name exactly the
        // field's type. ContentFactory.class is passed as the requester of each binding.
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.content.RendererFactory",
                ContentFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils",
                ContentFactory.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.image.BitmapFactory",
                ContentFactory.class);
        _pdfManager = (Binding<PdfManager>) linker.requestBinding("jp.co.sylalio.bepal.android.pdf.PdfManager",
                ContentFactory.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel",
                ContentFactory.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory",
                ContentFactory.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ActivityLifecycleService",
                ContentFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> dependencies) {
        // All seven bindings go into the second set, and the first set is left untouched.
        dependencies.add(_rendererFactory);
        dependencies.add(_folioViewUtils);
        dependencies.add(_bitmapFactory);
        dependencies.add(_pdfManager);
        dependencies.add(_folioViewModel);
        dependencies.add(_signalFactory);
        dependencies.add(_activityLifecycleService);
    }

    /**
     * get makes a new ContentFactory on every call. Any sharing of one instance comes from the
     * singleton flag given to the superclass, not from this method.
     */
    @Override
    public ContentFactory get() {
        ContentFactory result = new ContentFactory();
        injectMembers(result);
        return result;
    }

    /**
     * The object's fields are written directly, so this adapter must stay in ContentFactory's
     * package. Each get() call may itself build that dependency.
     */
    @Override
    public void injectMembers(ContentFactory object) {
        object._rendererFactory = _rendererFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._pdfManager = _pdfManager.get();
        object._folioViewModel = _folioViewModel.get();
        object._signalFactory = _signalFactory.get();
        object._activityLifecycleService = _activityLifecycleService.get();
    }
}
