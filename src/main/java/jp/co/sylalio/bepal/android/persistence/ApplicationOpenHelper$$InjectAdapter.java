/*
 * Dagger binding that builds ApplicationOpenHelper. The Context binding feeds the constructor,
 * then the UpgradeHelper field is set, and the members binding of the OrmLiteSqliteOpenHelper
 * superclass handles any injectable members declared there. attach must run before get, since it
 * resolves all three bindings.
 */
package jp.co.sylalio.bepal.android.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<Context> _contextBinding;
  private Binding<UpgradeHelper> _upgradeHelperBinding;
  private Binding<OrmLiteSqliteOpenHelper> _ormLiteHelperBinding;

  public ApplicationOpenHelper$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper", "members/jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper", true, jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper.class);
  }

  @Override public void attach(Linker linker) {
    _contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper.class);
    _upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("jp.co.sylalio.bepal.android.persistence.UpgradeHelper", jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper.class);
    // Requesting the members key with mustHaveInjections set to false lets the superclass binding
    // resolve even when that class has no injected fields, and the last flag marks it as a library
    // binding.
    _ormLiteHelperBinding = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper.class, false, true);
  }

  /**
   * Context is a constructor dependency, so it goes in getBindings, while the other two are needed
   * only for field injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(_contextBinding);
    injectMembersBindings.add(_upgradeHelperBinding);
    injectMembersBindings.add(_ormLiteHelperBinding);
  }

  @Override public jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper get() {
    jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper result = new jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper(_contextBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Sets this class's own field, then hands off to the superclass binding for the fields declared
   * there.
   */
  @Override public void injectMembers(jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper object) {
    object._upgradeHelper = _upgradeHelperBinding.get();
    _ormLiteHelperBinding.injectMembers(object);
  }
}
