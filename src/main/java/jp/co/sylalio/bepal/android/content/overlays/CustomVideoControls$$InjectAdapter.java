/*
 * Dagger field-injection binding for the video controls view. attach asks the linker for the
 * SignalFactory binding, getDependencies reports it to the graph, and injectMembers copies its
 * value into the view's package-visible field. attach must run before injectMembers, because the
 * binding field stays null until then.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.signal.SignalFactory;

/**
 * A {@link dagger.internal.Binding} which will perform field injection.
 *
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
	implements MembersInjector<CustomVideoControls> {
	private Binding<SignalFactory> _signalFactory;
	
	/**
	 * Constructor.
	 */
	public CustomVideoControls$$InjectAdapter() {
		// Registers under a "members/" key with no provides key and is not a singleton.
		super(null, "members/" + "jp.co.sylalio.bepal.android.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", CustomVideoControls.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencyBindings) {
		// It goes only into dependencyBindings; injectionBindings stays untouched.
		dependencyBindings.add(_signalFactory);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(CustomVideoControls member) {
		member._signalFactory = _signalFactory.get();
	}
}
