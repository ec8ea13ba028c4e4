/*
 * Dagger members-injection binding that fills the four injected fields of an AssetView. The
 * constructor registers only a members key, so the binding cannot provide new instances and is not
 * a singleton. attach asks the Linker for each dependency's binding by its key string.
 * getDependencies reports those four as members-injection dependencies. injectMembers then copies
 * each binding's current value into the matching package-visible field. attach must run before
 * injectMembers, because the binding fields stay null until then.
 */
package jp.co.sylalio.bepal.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.utils.BitmapUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * A binding to inject the members of AssetView.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public AssetView$$InjectAdapter() {
    super(null, "members/jp.co.sylalio.bepal.android.content.AssetView", false, AssetView.class);
  }

  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", AssetView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("jp.co.sylalio.bepal.android.content.MemoryManager", AssetView.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.BitmapUtils", AssetView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", AssetView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  @Override public void injectMembers(AssetView object) {
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }

}
