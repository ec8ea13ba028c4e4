package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;

/**
 * A {@link dagger.internal.Binding binding} from {@code
 * jp.co.sylalio.bepal.android.jsapi.FolioDataApi} to {@code
 * jp.co.sylalio.bepal.android.jsapi.FolioDataApi}.
 */
public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi>
		implements Provider<FolioDataApi>, MembersInjector<FolioDataApi> {
	private Binding<FolioViewModel> folioViewModel;
	private Binding<FolioViewUtils> folioViewUtils;
	private Binding<JsApiService> supertype;

	/**
	 * Creates a binding from {@code
	 * jp.co.sylalio.bepal.android.jsapi.FolioDataApi} to {@code
	 * jp.co.sylalio.bepal.android.jsapi.FolioDataApi}.
	 */
	public FolioDataApi$$InjectAdapter() {
		super("jp.co.sylalio.bepal.android.jsapi.FolioDataApi",
				"members/jp.co.sylalio.bepal.android.jsapi.FolioDataApi",
				true, FolioDataApi.class);
	}

	/**
	 * Links this {@code Binding<FolioDataApi>} to the {@code
	 * jp.co.sylalio.bepal.android.folioview.model.FolioViewModel} and {@code
	 * jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils} and {@code
	 * jp.co.sylalio.bepal.android.jsapi.JsApiService} bindings.
	 * 
	 * @param linker the linker to use on this binding's dependencies
	 */
	@Override
	public void attach(Linker linker) {
		this.folioViewModel = (Binding<FolioViewModel>)linker
				.requestBinding(
				"jp.co.sylalio.bepal.android.folioview.model.FolioViewModel",
				FolioDataApi.class);
		this.folioViewUtils = (Binding<FolioViewUtils>)linker
				.requestBinding(
				"jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils",
				FolioDataApi.class);
		this.supertype = (Binding<JsApiService>)linker
				.requestBinding(
				"members/jp.co.sylalio.bepal.android.jsapi.JsApiService",
				FolioDataApi.class, false, true);
	}

	/**
	 * Adds this binding's dependencies to the supplied sets.
	 * 
	 * @param getBindings a set which is populated with this binding's deps.
	 * @param injectMembersBindings a set which is populated with the members bindings.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		getBindings.add(folioViewModel);
		getBindings.add(folioViewUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Creates a new instance and injects its members.
	 * 
	 * @return this binding's value
	 */
	@Override
	public FolioDataApi get() {
		FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils
				.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Injects field values into {@code t}.
	 * 
	 * @param t an object whose members to inject.
	 */
	@Override
	public void injectMembers(FolioDataApi t) {
		supertype.injectMembers(t);
	}

}
