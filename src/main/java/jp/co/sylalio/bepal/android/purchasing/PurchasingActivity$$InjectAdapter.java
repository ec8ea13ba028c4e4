/*
 * Dagger member injection for PurchasingActivity. attach looks up the PurchasingServiceFactory
 * binding and the DpsFragmentActivity members binding, and getDependencies reports both to the
 * linker. injectMembers then sets the activity's factory field and passes the object on to the
 * superclass binding, which fills that class's injected members.
 */
package jp.co.sylalio.bepal.android.purchasing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.utils.DpsFragmentActivity;

/**
 * A binding for {@code jp.co.sylalio.bepal.android.purchasing.PurchasingActivity}
 */
public final class PurchasingActivity$$InjectAdapter extends Binding<PurchasingActivity>
    implements MembersInjector<PurchasingActivity> {
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<DpsFragmentActivity> supertype;

    public PurchasingActivity$$InjectAdapter() {
        // A null provide key means this binding only injects members into activities created
        // elsewhere. It never constructs one itself.
        super(null, "members/jp.co.sylalio.bepal.android.purchasing.PurchasingActivity", false,
            PurchasingActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding(
            "jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory", PurchasingActivity.class);
        supertype = (Binding<DpsFragmentActivity>) linker.requestBinding("members/jp.co.sylalio.bepal.android.utils.DpsFragmentActivity",
            PurchasingActivity.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go in the members-injection set so the linker resolves them before injectMembers
        // runs.
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(PurchasingActivity object) {
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        // The superclass injection runs after this class's own field is set.
        supertype.injectMembers(object);
    }
}
