package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;

/**
 * A {@link dagger.internal.Binding binding} from {@code
 * jp.co.sylalio.bepal.android.jsapi.DialogApi} to {@code
 * jp.co.sylalio.bepal.android.jsapi.DialogApi}.
 */
public final class DialogApi$$InjectAdapter extends Binding<DialogApi>
		implements Provider<DialogApi>, MembersInjector<DialogApi> {
	private Binding<ExternalIntentHandler> externalIntentHandler;
	private Binding<JsApiService> supertype;

	/**
	 * Creates a binding from {@code
	 * jp.co.sylalio.bepal.android.jsapi.DialogApi} to {@code
	 * jp.co.sylalio.bepal.android.jsapi.DialogApi}.
	 */
	public DialogApi$$InjectAdapter() {
		super("jp.co.sylalio.bepal.android.jsapi.DialogApi",
				"members/jp.co.sylalio.bepal.android.jsapi.DialogApi",
				true, DialogApi.class);
	}

	/**
	 * Links this {@code Binding<DialogApi>} to the {@code
	 * jp.co.sylalio.bepal.android.utils.ExternalIntentHandler} and {@code
	 * jp.co.sylalio.bepal.android.jsapi.JsApiService} bindings.
	 * 
	 * @param linker the linker to use on this binding's dependencies
	 */
	@Override
	public void attach(Linker linker) {
		this.externalIntentHandler = (Binding<ExternalIntentHandler>)linker
				.requestBinding(
				"jp.co.sylalio.bepal.android.utils.ExternalIntentHandler",
				DialogApi.class);
		this.supertype = (Binding<JsApiService>)linker
				.requestBinding(
				"members/jp.co.sylalio.bepal.android.jsapi.JsApiService",
				DialogApi.class, false, true);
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
		getBindings.add(externalIntentHandler);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Creates a new instance and injects its members.
	 * 
	 * @return this binding's value
	 */
	@Override
	public DialogApi get() {
		DialogApi result = new DialogApi(externalIntentHandler.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Injects field values into {@code t}.
	 * 
	 * @param t an object whose members to inject.
	 */
	@Override
	public void injectMembers(DialogApi t) {
		supertype.injectMembers(t);
	}

}
