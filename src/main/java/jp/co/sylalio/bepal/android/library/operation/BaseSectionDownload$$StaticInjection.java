/*
 * Dagger static injection for BaseSectionDownload. attach resolves the PersistenceManager binding,
 * and inject writes its instance into the static _persistenceManager field that all
 * BaseSectionDownload instances share.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import jp.co.sylalio.bepal.android.persistence.PersistenceManager;

public final class BaseSectionDownload$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("jp.co.sylalio.bepal.android.persistence.PersistenceManager", BaseSectionDownload.class);
    }

    @Override
    public void inject() {
        BaseSectionDownload._persistenceManager = _persistenceManager.get();
    }
}
