/*
 * Dagger binding that creates MediaPlaybackManager instances and fills their two injected fields.
 * The linker calls attach first to resolve the ActivityLifecycleService and MediaUtils bindings by
 * key, and get and injectMembers then read from those bindings, so calling either before attach
 * fails on null fields. The constructor takes no arguments, so both dependencies are reported as
 * member-injection dependencies.
 */
package jp.co.sylalio.bepal.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.MediaUtils;

/**
 * A binding that provides {@link MediaPlaybackManager} instances and injects their members.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.content.MediaPlaybackManager", "members/jp.co.sylalio.bepal.android.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  /**
   * The keys are fully qualified class names, and MediaPlaybackManager.class is passed as the
   * class requiring each binding.
   */
  @Override public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.MediaUtils", MediaPlaybackManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * The no-argument constructor already injects itself from the application graph, and
   * injectMembers then assigns both fields again from this binding's resolved instances.
   */
  @Override public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MediaPlaybackManager object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
