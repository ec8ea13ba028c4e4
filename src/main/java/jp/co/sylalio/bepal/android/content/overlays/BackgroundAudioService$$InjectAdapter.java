/*
 * Dagger binding that creates BackgroundAudioService and fills its two injected fields. attach()
 * looks up the MediaPlaybackManager and OverlayFactory bindings by key, and getDependencies()
 * reports them as members-injection dependencies. injectMembers() copies their values into the
 * service's package-visible fields, and get() builds a new instance with the no-argument
 * constructor and injects it.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;

public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements Provider<BackgroundAudioService>, MembersInjector<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // The false argument marks this binding as not a singleton.
    super("jp.co.sylalio.bepal.android.content.overlays.BackgroundAudioService", "members/jp.co.sylalio.bepal.android.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Both lookups must happen before get() or injectMembers(), whose bindings are null until
    // attach runs.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("jp.co.sylalio.bepal.android.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  /**
   * Used internally to get dependencies of the given Class
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public BackgroundAudioService get() {
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundAudioService membersInjectee) {
    membersInjectee._mediaPlaybackManager = _mediaPlaybackManager.get();
    membersInjectee._overlayFactory = _overlayFactory.get();
  }
}
