/*
 * Builds AnalyticsFolioController instances for the Dagger object graph and fills the controller's
 * two injected fields. The linker calls attach first, which looks up bindings for FolioViewUtils
 * and TrackerService. getDependencies reports both as members-injection dependencies. get
 * constructs the controller with its no-argument constructor and hands it to injectMembers, which
 * copies each binding's value into the matching field.
 */
package jp.co.sylalio.bepal.android.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;

/**
 * A {@code Binding<AnalyticsFolioController>} implementation which satisfies Dagger's
 * compile-time dependency requirements for AnalyticsFolioController.
 * AnalyticsFolioController has @Inject members, and that field injection is the only way
 * to create an instance.
 *
 * @see AnalyticsFolioController
 * @see dagger.ObjectGraph
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController> implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    // The first key names the provided type and the second the members-injection key; true marks
    // the binding as a singleton.
    super("jp.co.sylalio.bepal.android.analytics.AnalyticsFolioController", "members/jp.co.sylalio.bepal.android.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Both lookups pass the controller class as the requester, so a missing binding is reported
    // against it.
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerService", AnalyticsFolioController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public AnalyticsFolioController get() {
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsFolioController object) {
    // The binding fields stay null until attach has run, so this must not be called before
    // linking.
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }

}
