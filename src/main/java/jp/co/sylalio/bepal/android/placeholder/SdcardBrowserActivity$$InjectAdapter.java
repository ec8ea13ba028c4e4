package jp.co.sylalio.bepal.android.placeholder;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.library.FolioOpenController;
import jp.co.sylalio.bepal.android.utils.DpsActivity;

/**
 * Dagger binding for {@link SdcardBrowserActivity}: creates instances and
 * injects its fields, then delegates to the binding of its superclass.
 */
public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity>
		implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {

	private Binding<TrackerService> _trackerService;
	private Binding<FolioOpenController> _folioOpenController;
	private Binding<DpsActivity> supertype;

	/**
	 * The first key provides new instances and the "members/" key injects existing ones; false
	 * marks the binding as not a singleton.
	 */
	public SdcardBrowserActivity$$InjectAdapter() {
		super("jp.co.sylalio.bepal.android.placeholder.SdcardBrowserActivity",
				"members/jp.co.sylalio.bepal.android.placeholder.SdcardBrowserActivity", false,
				SdcardBrowserActivity.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	public void attach(Linker linker) {
		// Bindings are looked up by key string, so these keys must match the fields' fully
		// qualified type names.
		_trackerService = (Binding<TrackerService>) linker.requestBinding(
				"jp.co.sylalio.bepal.android.analytics.TrackerService", SdcardBrowserActivity.class);
		_folioOpenController = (Binding<FolioOpenController>) linker.requestBinding(
				"jp.co.sylalio.bepal.android.library.FolioOpenController", SdcardBrowserActivity.class);
		// Only the superclass's members binding is requested, since no DpsActivity is constructed
		// here.
		supertype = (Binding<DpsActivity>) linker.requestBinding("members/jp.co.sylalio.bepal.android.utils.DpsActivity",
				SdcardBrowserActivity.class, false, true);
	}

	/**
	 * Copies the binding's dependencies into the provided set.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All three are member dependencies; the no-argument constructor needs no provision
		// bindings.
		injectMembersBindings.add(_trackerService);
		injectMembersBindings.add(_folioOpenController);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Returns a fully injected instance of SdcardBrowserActivity.
	 */
	@Override
	public SdcardBrowserActivity get() {
		SdcardBrowserActivity result = new SdcardBrowserActivity();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects the {@literal @}Inject annotated fields of the provided
	 * SdcardBrowserActivity and of its superclass.
	 */
	@Override
	public void injectMembers(SdcardBrowserActivity object) {
		object._trackerService = _trackerService.get();
		object._folioOpenController = _folioOpenController.get();
		// Subclass fields are set before the superclass's fields.
		supertype.injectMembers(object);
	}

}
