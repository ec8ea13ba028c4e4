/*
 * Dagger members binding for FolioPart. attach looks up a FileUtils binding and the ContentImpl
 * members binding through the linker. injectMembers then fills _fileUtils and passes the object on
 * to the ContentImpl injector, so inherited fields get injected as well. attach must run before
 * injectMembers.
 */
package jp.co.sylalio.bepal.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.utils.FileUtils;

/**
 * A binding for {@code FolioPart}'s members.
 *
 */
public final class FolioPart$$InjectAdapter extends Binding<FolioPart> implements MembersInjector<FolioPart>
{
	private Binding<FileUtils> _fileUtils;
	private Binding<ContentImpl> supertype;

	public FolioPart$$InjectAdapter()
	{
		// The null provide key means this binding can only inject members and cannot build a
		// FolioPart, which is abstract.
		super(null, "members/jp.co.sylalio.bepal.android.model.FolioPart", false, FolioPart.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_fileUtils = (Binding<FileUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.FileUtils",
				FolioPart.class);
		supertype = (Binding<ContentImpl>)linker.requestBinding("members/jp.co.sylalio.bepal.android.model.ContentImpl",
				FolioPart.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(FolioPart object)
	{
		object._fileUtils = _fileUtils.get();
		supertype.injectMembers(object);
	}

}
