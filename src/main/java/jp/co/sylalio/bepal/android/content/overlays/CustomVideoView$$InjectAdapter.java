package jp.co.sylalio.bepal.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.MediaUtils;

/**
 * A {@code Binding<CustomVideoView>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the {@code @Inject}-annotated fields, if necessary.
 * </ul>
 * @generated
 */
public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView>
    implements MembersInjector<CustomVideoView> {
  private Binding<SignalFactory> signalFactory;
  private Binding<MediaUtils> mediaUtils;

  public CustomVideoView$$InjectAdapter() {
    super(null, "members/jp.co.sylalio.bepal.android.content.overlays.CustomVideoView", false, CustomVideoView.class);
  }

  /**
   * Links CustomVideoView to its bindings.
   * @generated
   */
  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", CustomVideoView.class);
    mediaUtils = (Binding<MediaUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.MediaUtils", CustomVideoView.class);
  }

  /**
   * Add this Binding's Dagger dependencies, if any, to a set for which
   * Dagger will verify this this Binding can be satisfied.
   * @generated
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(signalFactory);
    injectMembersBindings.add(mediaUtils);
  }

  /**
   * Performs field injection on an instance of {@code CustomVideoView}.
   * Dependencies of CustomVideoView which are annotated with {@code @Inject} will
   * be injected when this method is invoked.
   * @generated
   */
  @Override
  public void injectMembers(CustomVideoView object) {
    object._signalFactory = signalFactory.get();
    object._mediaUtils = mediaUtils.get();
  }

}
