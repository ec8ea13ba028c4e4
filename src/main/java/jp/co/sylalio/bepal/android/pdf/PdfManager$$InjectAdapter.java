/*
 * Dagger binding that creates PdfManager instances and fills their BackgroundExecutor field from
 * the object graph. The linker calls attach first to resolve the executor binding, and get and
 * injectMembers work only after that.
 */
package jp.co.sylalio.bepal.android.pdf;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.pdf.PdfManager", "members/jp.co.sylalio.bepal.android.pdf.PdfManager", true, jp.co.sylalio.bepal.android.pdf.PdfManager.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", jp.co.sylalio.bepal.android.pdf.PdfManager.class);
  }

  /**
   * The executor is listed as a member-injection dependency, not a constructor one, because
   * PdfManager's constructor takes no arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Constructs the object with the no-argument constructor and then injects its fields, so the
   * executor is set before the instance is returned.
   */
  @Override public jp.co.sylalio.bepal.android.pdf.PdfManager get() {
    jp.co.sylalio.bepal.android.pdf.PdfManager result = new jp.co.sylalio.bepal.android.pdf.PdfManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(jp.co.sylalio.bepal.android.pdf.PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
