/*
 * Dagger field injector for LoadPreview. attach looks up one binding for each injected field, plus
 * the members binding of the Operation superclass. getDependencies reports all of them as
 * members-injection dependencies. injectMembers copies each binding's value into the LoadPreview
 * fields and then hands the same object to the superclass injector. attach must run before
 * injectMembers, because the binding fields are null until then.
 */
package jp.co.sylalio.bepal.android.library.operation;

import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;

public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
  private Binding<DistributionService> _distributionService;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ImageLoader> _imageloader;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;

  public LoadPreview$$InjectAdapter() {
    // The provide key is null, so this adapter only injects an existing LoadPreview and never
    // constructs one; the members/ key is the name other adapters use to request it.
    super(null, "members/jp.co.sylalio.bepal.android.library.operation.LoadPreview", false, jp.co.sylalio.bepal.android.library.operation.LoadPreview.class);
  }

  @Override public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", jp.co.sylalio.bepal.android.library.operation.LoadPreview.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("jp.co.sylalio.bepal.android.distribution.DistributionService", jp.co.sylalio.bepal.android.library.operation.LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", jp.co.sylalio.bepal.android.library.operation.LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils", jp.co.sylalio.bepal.android.library.operation.LoadPreview.class);
    // The members/ key asks for the superclass's field injector rather than an instance provider,
    // so the Operation fields are filled on this same object.
    supertype = (Binding<Operation>) linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", jp.co.sylalio.bepal.android.library.operation.LoadPreview.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_imageloader);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(LoadPreview object) {
    object._imageloader = _imageloader.get();
    object._distributionService = _distributionService.get();
    object._libraryModel = _libraryModel.get();
    object._folioViewUtils = _folioViewUtils.get();
    // Superclass fields are injected last. Because injectMembers overwrites _imageloader, the
    // instance the LoadPreview constructor fetched is replaced by the bound one.
    supertype.injectMembers(object);
  }

}
