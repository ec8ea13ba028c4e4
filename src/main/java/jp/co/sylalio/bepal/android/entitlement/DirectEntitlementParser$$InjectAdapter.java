/*
 * Supplies DirectEntitlementParser instances to Dagger. attach looks up the members binding for
 * BaseXmlParser, getDependencies reports it as a superclass dependency, and get builds the parser
 * with its no-argument constructor and then runs that binding on it. attach must run before get or
 * injectMembers, since supertype stays null until then.
 */
package jp.co.sylalio.bepal.android.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.BaseXmlParser;

/**
 * Dagger Injection "Adapter" to allow non-default constructor/setter injection of DirectEntitlementParser objects.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser>
    implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The true argument marks the binding singleton, matching the class's @Singleton.
    super(
        "jp.co.sylalio.bepal.android.entitlement.DirectEntitlementParser", 
        "members/jp.co.sylalio.bepal.android.entitlement.DirectEntitlementParser",
        true, 
        DirectEntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding(
        "members/jp.co.sylalio.bepal.android.utils.BaseXmlParser", 
        DirectEntitlementParser.class, 
        false, 
        true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableDependencies, Set<Binding<?>> superclassDependencies) {
    superclassDependencies.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    // The parser declares no injected members of its own, so injection only delegates to the
    // BaseXmlParser binding.
    supertype.injectMembers(object);
  }
}
