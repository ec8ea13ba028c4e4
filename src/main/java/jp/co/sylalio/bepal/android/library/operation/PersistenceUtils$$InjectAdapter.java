package jp.co.sylalio.bepal.android.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<PersistenceUtils>} implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Creating instances of the PersistenceUtils class</li>
 * </ul>
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  /**
   * Has no attach or getDependencies because PersistenceUtils has no dependencies.
   */
  public PersistenceUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on PersistenceUtils.
    super("jp.co.sylalio.bepal.android.library.operation.PersistenceUtils", "members/jp.co.sylalio.bepal.android.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  /**
   * Used internally to create an instance of the PersistenceUtils class.
   */
  @Override public PersistenceUtils get() {
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }

}
