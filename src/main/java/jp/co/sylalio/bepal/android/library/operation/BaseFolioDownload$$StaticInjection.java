package jp.co.sylalio.bepal.android.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import jp.co.sylalio.bepal.android.persistence.PersistenceManager;

/**
 * Injects the static {@code _persistenceManager} field of {@code BaseFolioDownload}.
 */
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Requested on behalf of BaseFolioDownload, so a missing PersistenceManager binding is
    // reported against this class.
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("jp.co.sylalio.bepal.android.persistence.PersistenceManager", BaseFolioDownload.class);
  }

  @Override public void inject() {
    // Sets the static field that every BaseFolioDownload instance shares.
    BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
