/*
 * Members-injection binding for SlideshowAnimator: attach asks the linker for the
 * AnimatorSetFactory binding, getDependencies reports it as a member-injection dependency, and
 * injectMembers copies its value into the animator's field. attach must run before injectMembers,
 * since _animatorSetFactory is null until then.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SlideshowAnimator>} implementation which satisfies
 * Dagger's infrastructure requirements including: injecting
 * dependencies into the {@code members/jp.co.sylalio.bepal.android.content.overlays.SlideshowAnimator} key
 */

public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator>
{
  private Binding<AnimatorSetFactory> _animatorSetFactory;

  public SlideshowAnimator$$InjectAdapter() {
    // No provide key and not a singleton, so only member injection of an existing instance is
    // offered.
    super(null, "members/jp.co.sylalio.bepal.android.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
  }

  @Override
  public void attach(Linker linker) {
    _animatorSetFactory = (Binding<AnimatorSetFactory>)linker.requestBinding("jp.co.sylalio.bepal.android.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
    injectMemberBindings.add(_animatorSetFactory);
  }

  @Override
  public void injectMembers(SlideshowAnimator object) {
    object._animatorSetFactory = _animatorSetFactory.get();
  }

}
