/*
 * Fills OtherFolioPart's static _persistenceManager. attach requests the PersistenceManager
 * binding from the linker, and inject writes its instance into the static field.
 * OtherFolioPart.getDao needs that field before it can create its DAO.
 */
package jp.co.sylalio.bepal.android.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import jp.co.sylalio.bepal.android.persistence.PersistenceManager;

/**
 * A binding for {@code OtherFolioPart}'s static members.
 *
 */
public final class OtherFolioPart$$StaticInjection extends StaticInjection
{
	private Binding<PersistenceManager> _persistenceManager;

	@Override
	public void attach(Linker linker)
	{
		_persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("jp.co.sylalio.bepal.android.persistence.PersistenceManager",
				OtherFolioPart.class);
	}

	@Override
	public void inject()
	{
		OtherFolioPart._persistenceManager = _persistenceManager.get();
	}

}
