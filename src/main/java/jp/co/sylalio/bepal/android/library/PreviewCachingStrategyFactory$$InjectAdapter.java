/*
 * Dagger binding that creates and injects PreviewCachingStrategyFactory as a singleton. attach
 * resolves the FolioPreviewProvider binding, and getDependencies lists it as a field dependency.
 * get builds the factory with its no-argument constructor before injectMembers sets the provider
 * field, so the factory's constructor cannot use the provider.
 */
package jp.co.sylalio.bepal.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;

public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements Provider<PreviewCachingStrategyFactory>, MembersInjector<PreviewCachingStrategyFactory> {
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.library.PreviewCachingStrategyFactory", "members/jp.co.sylalio.bepal.android.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings) {
    injectMembersFieldBindings.add(_folioPreviewProvider);
  }

  @Override
  public PreviewCachingStrategyFactory get() {
    // attach must have run first; otherwise the provider binding used by injectMembers is still
    // null.
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }
}
