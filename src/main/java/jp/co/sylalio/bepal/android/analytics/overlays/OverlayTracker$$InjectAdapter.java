/*
 * Dagger members-injection binding that fills the two injected fields of an overlay tracker. The
 * linker first calls attach to resolve bindings for the utility and tracker-service keys.
 * getDependencies then reports both as member dependencies, and injectMembers copies each
 * binding's instance into the tracker, so attach must run before injectMembers.
 */
package jp.co.sylalio.bepal.android.analytics.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;

/**
 * A binding for injecting members of an overlay tracker.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public OverlayTracker$$InjectAdapter() {
        // A null provide key with a members/ key makes this a members-only binding, and false
        // marks it as not a singleton.
        super(null, "members/jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils", OverlayTracker.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerService", OverlayTracker.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    @Override
    public void injectMembers(OverlayTracker object) {
        // Direct field assignment works because this adapter sits in the tracker's package, where
        // these fields are visible.
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }
}
