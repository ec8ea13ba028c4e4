/*
 * Dagger binding that both builds and member-injects OtherFolioPart. attach fetches the FolioPart
 * members binding from the linker. get creates an instance with the package-private no-arg
 * constructor and hands it to injectMembers. injectMembers only delegates to the FolioPart
 * binding, so _fileUtils and the ContentImpl members are filled down the supertype chain. attach
 * must run before get or injectMembers.
 */
package jp.co.sylalio.bepal.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code OtherFolioPart}'s members.
 *
 */
public final class OtherFolioPart$$InjectAdapter extends Binding<OtherFolioPart> implements MembersInjector<OtherFolioPart>, Provider<OtherFolioPart>
{
	private Binding<FolioPart> supertype;

	public OtherFolioPart$$InjectAdapter()
	{
		super("jp.co.sylalio.bepal.android.model.OtherFolioPart", "members/jp.co.sylalio.bepal.android.model.OtherFolioPart", false, OtherFolioPart.class);
	}

	@Override
	public void attach(Linker linker)
	{
		supertype = (Binding<FolioPart>)linker.requestBinding("members/jp.co.sylalio.bepal.android.model.FolioPart",
				OtherFolioPart.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(supertype);
	}

	@Override
	public OtherFolioPart get()
	{
		OtherFolioPart result = new OtherFolioPart();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(OtherFolioPart object)
	{
		supertype.injectMembers(object);
	}

}
