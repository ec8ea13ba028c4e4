/*
 * Dagger binding that creates ConfigXmlParser with its no-argument constructor and then hands
 * member injection to the binding for the BaseXmlParser superclass, so fields injected into the
 * parent are filled on each new parser. attach must run before get or injectMembers, because both
 * use the supertype binding.
 */
package jp.co.sylalio.bepal.android.configuration;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.BaseXmlParser;

public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser> implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.configuration.ConfigXmlParser", "members/jp.co.sylalio.bepal.android.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }
  @Override
  public void attach(Linker linker) {
    // The members/ key asks for the superclass's members injector, not a provider of
    // BaseXmlParser.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/jp.co.sylalio.bepal.android.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }
  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(ConfigXmlParser object) {
    supertype.injectMembers(object);
  }
}
