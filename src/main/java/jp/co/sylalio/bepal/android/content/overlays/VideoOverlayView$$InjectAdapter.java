/*
 * Fills the six injected fields of an already-built VideoOverlayView from the Dagger object graph.
 * The constructor registers only a members key, so this binding injects fields but never creates
 * the view. attach must run before injectMembers, because the linker fills the six binding fields
 * that injectMembers later reads. getDependencies reports those same bindings so the graph can
 * link and check them.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * Provides methods to inject fields into instances of VideoOverlayView.
 * 
 * This class is used internally by the dependency injection system and has no use in client code.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;

  public VideoOverlayView$$InjectAdapter() {
    // The null provide key and the members/ prefix mark a members-only binding, and NOT_SINGLETON
    // stops any instance from being cached.
    super(null, "members/jp.co.sylalio.bepal.android.content.overlays.VideoOverlayView", NOT_SINGLETON, VideoOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is looked up by the type's fully qualified class name, with VideoOverlayView
    // passed as the requiring class. Until this runs, the fields stay null and injectMembers would
    // throw NullPointerException.
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("jp.co.sylalio.bepal.android.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", VideoOverlayView.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils", VideoOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members set and none into getBindings, since none is needed to construct
    // the view.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_instantViewingUtils);
  }

  @Override
  public void injectMembers(VideoOverlayView object) {
    // Each get() yields whatever that binding's own scope provides, which may be a shared or a
    // fresh instance.
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
  }
}
