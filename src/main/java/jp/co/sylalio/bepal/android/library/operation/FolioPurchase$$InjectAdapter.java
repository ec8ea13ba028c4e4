/*
 * Lets Dagger fill the four injected service fields of FolioPurchase and then its Operation
 * superclass fields. attach resolves each binding by the string key of the field's type, and
 * getDependencies lists all five bindings as injection dependencies so the linker can check them.
 * injectMembers copies one instance from each service binding into the matching package-private
 * field, then delegates to the superclass members binding. attach must run first, since every
 * binding field is null until then.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory;

/**
 * Injector for {@link FolioPurchase}.
 *
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase>
                                                 implements MembersInjector<FolioPurchase> {

    private Binding<EntitlementService> _entitlementService;
    private Binding<TrackerService> _trackerService;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<PersistenceManager> _persistenceManager;

    private Binding<Operation> supertype;

    public FolioPurchase$$InjectAdapter() {
        // The "members/" key marks this as a members-only binding with no provide key, so
        // FolioPurchase instances are built elsewhere and only injected here.
        super(null, "members/jp.co.sylalio.bepal.android.library.operation.FolioPurchase", false,
                FolioPurchase.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key string must exactly match the fully qualified name under which that service is
        // bound, or linking fails for this requester.
        _entitlementService = (Binding<EntitlementService>)
                             linker.requestBinding("jp.co.sylalio.bepal.android.entitlement.EntitlementService",
                            FolioPurchase.class);
        _trackerService = (Binding<TrackerService>)
                             linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerService",
                            FolioPurchase.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)
                             linker.requestBinding("jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory",
                            FolioPurchase.class);
        _persistenceManager = (Binding<PersistenceManager>)
                             linker.requestBinding("jp.co.sylalio.bepal.android.persistence.PersistenceManager",
                            FolioPurchase.class);


        // The superclass is requested as a members key rather than a provided type, because only
        // its injectable fields are needed.
        supertype = (Binding<Operation>)
                             linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation",
                            FolioPurchase.class, false, true);

    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_persistenceManager);

        // The supertype is listed too, so the linker validates the Operation field bindings along
        // with this class's own.
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FolioPurchase object) {
        // Each get() call asks the binding for an instance at injection time; whether that
        // instance is shared depends on how the service is bound.
        object._entitlementService = _entitlementService.get();
        object._trackerService = _trackerService.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._persistenceManager = _persistenceManager.get();

        supertype.injectMembers(object);
    }

}
