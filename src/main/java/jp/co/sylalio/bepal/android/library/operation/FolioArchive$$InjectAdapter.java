/*
 * Lets the dependency injector build FolioArchive objects and fill in their injected fields.
 * attach must run first: it asks the Linker for one binding per injected field, plus a members
 * binding for the Operation superclass, and stores them in the fields below. get then creates an
 * archive with the no-argument constructor and passes it to injectMembers. injectMembers copies
 * each binding's value into the matching package-visible field of FolioArchive, then lets the
 * superclass binding fill the fields that Operation declares.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * A {@link Binding} implementation for injected members that are not the
 * constructor parameter of {@code FolioArchive}.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive>
        implements MembersInjector<FolioArchive>, Provider<FolioArchive> {
  /**
   * These stay null until attach runs, and get and injectMembers dereference them, so attach must
   * be called before either.
   */
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DownloadManager> _downloadManager;
  /**
   * Members-only binding for Operation, used to inject the fields the superclass declares; it
   * never constructs an object.
   */
  private Binding<Operation> supertype;

  /**
   * Registers both the provide key and the members key for FolioArchive, and false marks the
   * binding as not a singleton, so each get call builds a new archive.
   */
  public FolioArchive$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.library.operation.FolioArchive", "members/jp.co.sylalio.bepal.android.library.operation.FolioArchive", false, jp.co.sylalio.bepal.android.library.operation.FolioArchive.class);
  }

  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.FileUtils", jp.co.sylalio.bepal.android.library.operation.FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", jp.co.sylalio.bepal.android.library.operation.FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("jp.co.sylalio.bepal.android.auth.AuthenticationProvider", jp.co.sylalio.bepal.android.library.operation.FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", jp.co.sylalio.bepal.android.library.operation.FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", jp.co.sylalio.bepal.android.library.operation.FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.DownloadManager", jp.co.sylalio.bepal.android.library.operation.FolioArchive.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", jp.co.sylalio.bepal.android.library.operation.FolioArchive.class, false, true);
  }

  /**
   * Every binding is reported as a members-injection dependency and none as a get dependency,
   * because the constructor takes no injected arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(supertype);
  }

  @Override public FolioArchive get() {
    jp.co.sylalio.bepal.android.library.operation.FolioArchive result = new jp.co.sylalio.bepal.android.library.operation.FolioArchive();
    injectMembers(result);
    return result;
  }

  /**
   * The fields declared by FolioArchive are filled first and the superclass fields last, through
   * the supertype binding.
   */
  @Override public void injectMembers(jp.co.sylalio.bepal.android.library.operation.FolioArchive object) {
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    supertype.injectMembers(object);
  }

}
