/*
 * Fills FolioArchive's static persistence manager: attach requests the binding, then inject stores
 * its value in the static field, which must happen before FolioArchive.getDao is first called.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import jp.co.sylalio.bepal.android.persistence.PersistenceManager;

public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("jp.co.sylalio.bepal.android.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override public void inject() {
    jp.co.sylalio.bepal.android.library.operation.FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
